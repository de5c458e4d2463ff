/*
 * Extends the async read handler with a queue of events pushed in by other code. Each pass of
 * execute hands every queued event to the connection's handler before reading from the stream.
 * reQueue keeps the task scheduled while the queue is non-empty.
 */
package com.zalvavio.foundation.io;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An asynchronous connection read handler implementation that has a queue of events 
 * handed to it.  Events are handled by queued task when present, then by the connection
 * once queue is emptied.
 */
public class fConnectionAsyncQueuedReadHandler extends fConnectionAsyncReadHandler
{
    
    private final ConcurrentLinkedQueue<fBaseEvent> myAsyncQueue;

    public fConnectionAsyncQueuedReadHandler(fConnection connection)
    {
        super(connection);
        myAsyncQueue = new ConcurrentLinkedQueue<fBaseEvent>();
    }

    public void open()
    {
        // Schedules a pass right after registering, so anything already queued or buffered is
        // processed.
        super.open();
        dataReady();
    }
    
    /**
     * allows posting of events into the connection
     */
    public void pushEventForRead(fBaseEvent event)
    {
        myAsyncQueue.add(event);
        dataReady();
    }
    
    public synchronized boolean reQueue()
    {
        if (myAsyncQueue.size() == 0) 
        {
            isQueued = super.reQueue();
        }
        else
        {
            isQueued = true;
        }
        return isQueued;
    }

    public void execute()
    {
        if (isClosed)
        {
            myAsyncQueue.clear();
            myConnection.close(false);
            return;
        }
        try
        {
            int count = 0;
            // Parsed as (stream has data and count below sMyReadCount) or queue non-empty, so
            // pushed events keep the loop running past the read budget while stream reads stop at
            // it.
            while (myConnection.eventIn.available() != 0 && count < sMyReadCount || !myAsyncQueue.isEmpty())
            {
                while (!myAsyncQueue.isEmpty())
                {
                    fBaseEvent event = myAsyncQueue.poll();
                    if (event != null)
                    {
                        myConnection.myHandler.readEventHandler(event);
                        count++;
                    }
                }
                if (myConnection.eventIn.available() != 0)
                {
                    fBaseEvent event = myConnection.read();
                    if (event != null)
                    {
                        myConnection.myHandler.readEventHandler(event);
                    }
                    // readEventHandler can leave this handler closed; stop without touching the
                    // stream again.
                    if (isClosed)
                    {
                        return;
                    }
                }
                count++;
            }
        }
        catch (Throwable e)
        {
            // Unlike the base class, a failure here notifies the handler first and then closes the
            // connection directly instead of through the close pool.
            myConnection.setException(e);
            myConnection.myHandler.closeHandler();
            isClosed = true;
            myAsyncQueue.clear();
            myConnection.close(false);
        }
    }
}
