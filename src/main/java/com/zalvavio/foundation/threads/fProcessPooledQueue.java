package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;

/**
 * A pooled write queue, uses a pool to actively drain messages from a queue.
 */
public class fProcessPooledQueue extends fProcessQueue implements fTask
{
    private static int sMyMinThreadCount = 5;
    private static int sMyMaxThreadCount = 1000;
    private static fThreadPool sMyWritePool = null;
    private static final Object lock = new Object();
    private fQueue<fBaseEvent> myQueue;
    private boolean isSuspended = false;
    private boolean isOpen = true;
    private final Object myMutex;
    private boolean isAdded = false;

    /**
     * Builds the shared pool at most once. The minimum thread count is read only here, at
     * creation.
     */
    private static void setupPool() 
    { 
        synchronized( lock )
        {
            if( null == sMyWritePool )
            {
                sMyWritePool = new fThreadPool ( "WritePool", 
                                                 sMyMinThreadCount, 
                                                 sMyMaxThreadCount, 
                                                 8 );
            }
        }
    }

    /**
     * Gets the minimum thread count for the write thread pool.  This method gives the minimum
     * number of threads to create when the pool is started.
     * @return minimum thread count
     */
    public static int getMinThreadCount()
    {
        return sMyMinThreadCount;
    }

    /**
     * Set the minimum thread count for the write thread pool.  This method sets the minimum
     * number of threads to create when the pool is started.
     * @param minThreadCount minimum thread count for the write thread pool
     */
    public static void setMinThreadCount(int minThreadCount)
    {
        // Only takes effect if called before the first queue is constructed, because the
        // constructor creates the pool.
        sMyMinThreadCount = minThreadCount;
    }

    /**
     * Gets the maximum thread count for the write thread pool.
     * @return maximum thread count for the write thread pool
     */
    public static int getMaxThreadCount()
    {
        return sMyMaxThreadCount;
    }

    /**
     * Set the maximum number of threads which are part of the 
     * write thread pool.
     * @param threadCount maximum thread count for the write thread pool
     */
    public static void setMaxThreadCount(int threadCount)
    {
        sMyMaxThreadCount = threadCount;

        // A pool that already exists is resized in place.
        if (null != sMyWritePool)
            sMyWritePool.setMaxSize(sMyMaxThreadCount);
    }

    /**
     * Return the write pool
     * @return fThreadPool
     */
    public static fThreadPool getWritePool()
    {
        if (null == sMyWritePool) setupPool();
        return sMyWritePool;
    }

    /**
     * Creates a pooled version of the write queue
     * 
     * @param handler the callback method for this queue
     * @param LWM the low water mark
     * @param HWM the high water mark
     * 
     */
    public fProcessPooledQueue(fQueueHandler handler, int LWM, int HWM)
    {
        super(handler, LWM, HWM);
        // Capacity comes from the connection settings' high-water mark, not from the HWM argument.
        myQueue = new Queue<fBaseEvent>(fConnectionSettings.getHWMark());
        myMutex = new Object();
        if (null == sMyWritePool) setupPool();
    }

    /**
     * Returns the queues length
     */
    public int length()
    {
        return myQueue.size();
    }

    public long size()
    {
        return myQueue.size();
    }

    public boolean isSuspended()
    {
        return isSuspended;
    }

    public void push(fBaseEvent event)
    {
        push(event,true);
    }

    public void push(fBaseEvent event, boolean immediate)
    {
        if ((myQueue.size() >= myHighWaterMark && myHighWaterMark != -1) && (!isSuspended))
        {
            isSuspended = true;
            myHandler.reachedHWM();
        }

        synchronized ( myMutex )
        {
            myQueue.put(event);
            // isAdded makes sure this queue sits in the pool only once. reQueue clears it when the
            // queue drains or is closed.
            if (!isAdded) 
            {
                sMyWritePool.addTask(this);
                isAdded = true;
            }
        }
    }

    public void close()
    {
        // Queued events stay. execute finishes the current run, and reQueue then returns false so
        // the pool stops rescheduling.
        isOpen = false;
        //Do Nothing else because of the re-queuing we cannot be sure about the queue
        //so it either gets taken care of now or on a subsequent re-queue we are stopped !!
    }

    public void execute()
    {
        while (myQueue.size() != 0)
        {
            // Java evaluates arguments left to right, so length() is read after pop(). With 3
            // queued, the event goes out with count 2.
            try {myHandler.processObject(pop(),length(), true);}
            catch(IOException e){}
            catch(Throwable t)
            {
                fConstants.logger.error("PooledQueue execute -  unhandled exception : " + t);
                fConstants.logger.debug(t);
            }
        }
    }

    public boolean reQueue()
    {
        synchronized ( myMutex )
        {
            isAdded = (myQueue.size() != 0 && isOpen);
            return isAdded;
        }
    }

    private fBaseEvent pop()
    {
        // Checked before removing the event. An LWM of -1 disables resume notifications.
        if (isSuspended && myQueue.size() <= myLowWaterMark && myLowWaterMark != -1)
        {
            isSuspended = false;
            myHandler.reachedLWM();
        }
        synchronized ( myMutex )
        {
            return myQueue.pop();
        }
    }
}
