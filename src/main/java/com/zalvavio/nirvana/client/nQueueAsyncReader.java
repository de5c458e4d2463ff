/*
 * Asynchronous queue reader. At construction it subscribes to the queue's base channel with a
 * wrapper around the caller's listener. For each delivered event the wrapper sets
 * `eventsConsumed`, attaches this reader to the event, calls the `receivedEvent` hook and then
 * calls the user's listener. The hook does nothing here, and subclasses override it. Construction
 * failures are logged and rethrown as `nIllegalArgumentException`, except `nSecurityException`,
 * which keeps its own type. Closing removes the subscriber, and pause and resume are forwarded to
 * the queue's channel.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

public class nQueueAsyncReader extends nQueueReader
{
    private static final String CLASS_NAME = nQueueAsyncReader.class.getSimpleName();

    class EventConsumerWrapper implements nEventListener
    {

        private nEventListener listener;

        EventConsumerWrapper(nEventListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void go(nConsumeEvent ev)
        {
            eventsConsumed = true;
            // The event carries a reference to the reader that delivered it.
            ev.setQueueReader(nQueueAsyncReader.this);
            // The hook runs before the user listener, so any bookkeeping a subclass does is
            // already in place when the listener sees the event.
            receivedEvent(ev);
            listener.go(ev);
        }
    }

    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext qc) throws nIllegalArgumentException,
            nSecurityException
    {
        // The constructors chain to the four-argument form. Missing values default to no
        // replacement of an existing subscriber and a null unacknowledged-event manager.
        this(queue, qc, null);
    }

    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext qc, nUnAckedEventManager unAckedEventManager)
            throws nIllegalArgumentException, nSecurityException
    {
        this(queue, qc, false, unAckedEventManager);
    }

    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext qc, boolean replaceSubscriber)
            throws nIllegalArgumentException, nSecurityException
    {
        this(queue, qc, replaceSubscriber, null);
    }

    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext qc, boolean replaceSubscriber,
            nUnAckedEventManager unAckedEventManager) throws nIllegalArgumentException, nSecurityException
    {
        super(queue, qc, nQueueTransactionStatus.ASYNC_READER_UNIQUE_ID, unAckedEventManager);
        if (queue.getTraceLogger().isTraceEnabled())
        {
            String readerId = "Unavailable";
            try
            {
                // The reader id is the session id. Looking it up fails when the session is not
                // connected, so the trace then shows "Unavailable" instead of aborting
                // construction.
                readerId = getReaderId();
            }
            catch (nSessionNotConnectedException e)
            {
                //keep our unavailable reader
            }
            queue.getTraceLogger()
                    .trace("Creating a queue asynchronous reader. readerId=" + readerId + ClientEventTraceLoggerContext.addClientConnectionInfo(queue.getConnectionManager()),
                            CLASS_NAME);
        }
        // The listener is checked only after the superclass constructor has run. A missing
        // listener therefore fails after base initialisation but before any subscriber is added.
        if (qc.getListener() == null)
        {
            throw new nIllegalArgumentException("Must supply an Event Listener");
        }
        try
        {

            EventConsumerWrapper wrapper = new EventConsumerWrapper(qc.getListener());
            // Subscribes with the context's selector, window and infinite-window setting.
            queue.getBaseChannel().addSubscriber(wrapper, qc.getSelector(), qc.getWindow(), false, false,
                    qc.isInfiniteWindow());
        }
        catch (nChannelAlreadySubscribedException e)
        {
            // Without the replace flag, an existing subscription is a construction failure.
            if(!replaceSubscriber)
            {
                nConstants.logger.warn(e);
                throw new nIllegalArgumentException(e.toString());
            }
            else
            {
                nConstants.logger.warn("Removing and adding subscriber for queue reader - " + e);
                try
                {
                    // Replacement removes the current subscriber, waits 500 ms and subscribes
                    // again with a fresh wrapper around the same listener.
                    queue.getBaseChannel().removeSubscriber();
                    Thread.sleep(500);
                    queue.getBaseChannel().addSubscriber(new EventConsumerWrapper(qc.getListener()), qc.getSelector(),
                            qc.getWindow(), false, false, qc.isInfiniteWindow());
                    nConstants.logger.warn("Successfully removed and added subscriber for queue reader");
                }
                catch(Exception e1)
                {
                    // the subscriber could not be replaced; log and fail construction
                    if(e1 instanceof nSessionNotConnectedException || e1 instanceof nRequestTimedOutException)
                    {
                        nConstants.logger.warn("nQueueAsyncReader failed to handle nChannelAlreadySubscribedException - " + e1);
                    }
                    else
                    {
                       nConstants.logger.warn(e1);
                    }
                    // Exceptions thrown inside this catch block are not seen by the general catch
                    // below, so the security rethrow is repeated here.
                    if(e1 instanceof nSecurityException)
                    {
                        throw (nSecurityException)e1;
                    }
                    throw new nIllegalArgumentException("nQueueAsyncReader failed to handle nChannelAlreadySubscribedException - " + e1);
                }
            }
        }
        catch (Exception e)
        {
            if(e instanceof nSessionNotConnectedException || e instanceof nRequestTimedOutException)
            {
                nConstants.logger.warn("nQueueAsyncReader failed to initialise - " + e);
            }
            else
            {
                nConstants.logger.warn(e);
            }

            if(e instanceof nSecurityException)
            {
                throw (nSecurityException)e;
            }
            throw new nIllegalArgumentException("nQueueAsyncReader failed to initialise - " + e);
        }
    }

    /**
     * No-op in this class. Subclasses override it to record each event before the user listener
     * runs.
     */
    @Override
    protected void receivedEvent(nConsumeEvent e)
    {
    }

    @Override
    public String getReaderId() throws nSessionNotConnectedException
    {
        // Every async reader on the same session reports the same id.
        return myQueue.getSession().getId();
    }

    @Override
    protected final void close() throws nUnexpectedResponseException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException
    {
        if(myQueue.getTraceLogger().isTraceEnabled())
        {
            myQueue.getTraceLogger().trace("Closing queue asynchronous reader. " + ClientEventTraceLoggerContext.addClientConnectionInfo(myQueue.getConnectionManager()), CLASS_NAME);
        }
        // The reader is marked closed before the subscriber is removed, so it stays closed even if
        // removal throws.
        isClosed = true;
        myQueue.getBaseChannel().removeSubscriber(true);
        // This reset is reached only when removal succeeds.
        eventsConsumed = false;
    }

    /**
     * Pause this reader. Pausing the reader will prevent events for this reader from being forwarded
     * to the client
     */
    public void pauseReader() throws nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nChannelNotFoundException
    {
        try
        {
            // A missing channel name is logged rather than thrown. Other channel failures
            // propagate to the caller.
            getQueue().getChannel().handleSubscriberPause(true);
        }
        catch (nNameDoesNotExistException e)
        {
            nConstants.logger.error(e);
        }
    }

    /**
     * Resume the reader again.
     */
    public void resumeReader() throws nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nChannelNotFoundException
    {
        try
        {
            getQueue().getChannel().handleSubscriberPause(false);
        }
        catch (nNameDoesNotExistException e)
        {
            nConstants.logger.error(e);
        }
    }

    /**
     * Returns boolean to indicate whether this reader is paused
     *
     * @return true if reader is paused or false if not
     */
    public boolean isPaused()
    {
        // Reflects the pause state held by the queue's channel.
        return getQueue().getChannel().isPaused();
    }
}
