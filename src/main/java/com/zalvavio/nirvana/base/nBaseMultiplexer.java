/*
 * Abstract base for subscriber handling. Subclasses add and remove listeners, rebuild their
 * listener array and purge events. SubscriberInfo buffers events for one listener and has them
 * delivered through nThreadManager: processEvent queues an event and schedules the task once, and
 * execute drains the queue into the listener. reQueue clears the scheduled flag once the queue is
 * empty, and close empties the queue and stops delivery. requestPurge reports whether the
 * protected purgeListeners count is positive.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public abstract class nBaseMultiplexer
{
    public abstract void addSubscriber(nEventListener myListener, String mySelector, long myStartEid)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nSelectorParserException, nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException;

    public abstract boolean deleteSubscriber(final nEventListener myListener)
            throws nSelectorParserException, nSecurityException, nRequestTimedOutException, nSessionPausedException,
            nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException;

    
    /**
     * One listener's subscription, holding its parsed selector, start event id and a queue of
     * pending events; being an fTask, it is handed to the thread manager to run.
     */
    public static class SubscriberInfo implements fTask
    {
        private nEventListener myListener;
        private fFilter mySelector;
        private String myFilter;
        private long myStartEid;
        private final Queue<nConsumeEvent> myQueue = new Queue<nConsumeEvent>(100);
        /**
         * True while the task is scheduled, so processEvent adds it to the thread manager at most
         * once until reQueue clears the flag; it is read and written under the myQueue lock.
         */
        private boolean Queued = false;
        private boolean isClosed = false;

        public SubscriberInfo(nEventListener myListener, String filter, long startEid) throws nSelectorParserException
        {
            this.myListener = myListener;
            myStartEid = startEid;
            myFilter = filter;
            // A null filter leaves the selector null; any Throwable from parsing becomes
            // nSelectorParserException carrying only its message.
            if (filter != null)
            {
                try
                {
                    mySelector = new MessageFilter(filter).createFilter();
                }
                catch (Throwable e)
                {
                    throw new nSelectorParserException(e.getMessage());
                }
            }
        }

        public boolean isClosed()
        {
            return isClosed;
        }

        public fFilter getSelector()
        {
            return mySelector;
        }

        public String getFilter()
        {
            return myFilter;
        }

        public long getStartEID()
        {
            return myStartEid;
        }

        public void processEvent(nConsumeEvent evt, nThreadManager myThreadManager)
        {
            synchronized (myQueue)
            {
                myQueue.put(evt);
                // Only the first event after the flag is cleared schedules the task; later events
                // just join the queue it will drain.
                if (!Queued)
                {
                    Queued = true;
                    myThreadManager.addTask(this);
                }
            }
        }

        /**
         * Sets the flag before popping, without taking the queue lock; events removed here never
         * reach the listener, and execute also skips events once the flag is set.
         */
        public void close()
        {
            isClosed = true;
            while (size() != 0)
            {
                myQueue.pop();
            }
        }

        public int size()
        {
            return myQueue.size();
        }

        public nEventListener getListener()
        {
            return myListener;
        }

        /**
         * Synchronized on this object, so the same listener is never fed by two threads at once.
         * Each pop takes the queue lock, so processEvent can keep adding while delivery runs.
         */
        public synchronized void execute()
        {
            while (myQueue.size() != 0)
            {
                nConsumeEvent evt = null;
                synchronized (myQueue)
                {
                    evt = myQueue.pop();
                }
                try
                {
                    // Exceptions from the listener are logged and swallowed, so the remaining
                    // queued events are still delivered.
                    if (evt != null && !isClosed) myListener.go(evt);
                }
                catch (Exception e)
                {
                    nConstants.logger.info("Exception : " + e.getMessage() + " " +e.getClass().getName());
                }
            }

        }

        /**
         * Under the queue lock, Queued stays true only if events remain, so an empty queue lets
         * the next processEvent schedule the task again. A closed subscriber returns false and
         * leaves the flag unchanged.
         */
        public boolean reQueue()
        {
            synchronized (myQueue)
            {
                if (isClosed) return false;
                Queued = myQueue.size() != 0;
                return Queued;
            }
        }
    }

    public abstract void rebuildArray();

    /**
     * requestPurge returns true while this count is above zero.
     */
    protected int purgeListeners = 0;

    public abstract void purge(long from, long to, String selector);

    public boolean requestPurge()
    {
        return purgeListeners > 0;
    }

}
