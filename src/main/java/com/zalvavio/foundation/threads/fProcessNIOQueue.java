package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.fBufferDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queue that dispatches the chained queue data as fast as the consumer can
 * process it
 * 
 */
public class fProcessNIOQueue extends fProcessQueue implements fWriteReadyCallback, fTask
{
    /**
     * Upper bound on events written per execute pass before yielding the pool thread.
     */
    private static int sMyLoopCount=30;
    private static final fThreadPool myPool = fThreadPool.getWritePool();
    private final fNIOOutputStream myNIOStream;
    protected final fQueue<fBaseEvent> myQueue;
    private volatile boolean isSuspended = false;
    /**
     * Guarded by myQueue; keeps the task from being added to the pool more than once at a time.
     */
    private boolean isScheduled = false;
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private boolean writeReady = true;
    private volatile boolean inUserWrite=false;

    public static int getLoopCount()
    {
        return sMyLoopCount;
    }

    public static void setLoopCount(int aLoopCount)
    {
        sMyLoopCount=aLoopCount;
    }
    
    /**
     * Creates a new fProcessNIOQueue object
     * 
     * @param aMaxSize
     *            the maximum size of the queue before being suspended
     * @param aLimit
     *            the point to restart the queue at
     * @param aHandler
     *            the handler to dispatch events to
     * @param aQueue
     *            the queue to pull data from
     */
    public fProcessNIOQueue(fQueueHandler aHandler, fQueue<fBaseEvent> aQueue, int aMaxSize, int aLimit,
            fBufferDriver driver)
    {
        super(aHandler, aMaxSize, aLimit);
        myQueue = aQueue;
        myNIOStream = driver.getNIOOutputStream();
        myNIOStream.registerCallback(this);
    }

    /**
     * Length of the queue
     * 
     * @return the queue size
     */
    public int length()
    {
        return myQueue.size();
    }

    /**
     * Size of the queue
     * 
     * @return the queue size
     */
    public long size()
    {
        return myQueue.size();
    }

 
    /**
     * Method to check if this queue is in a suspended state
     * 
     * @return true if the queue is in a suspended state otherwise false
     */
    public boolean isSuspended()
    {
        return isSuspended;
    }

    /**
         * Method to push an fExternalable to the queue
         * 
         * @param aEvent
         *                the fExternalable to queue
         */
        public void push(fBaseEvent aEvent)
        {
            push(aEvent, true);    
        }

    /**
     * Method to push an fExternalable to the queue
     * 
     * @param aEvent
     *            the fExternalable to queue
     */
    public void push(fBaseEvent aEvent, boolean aRegister)
    {
    	if (isClosed.get())
		{
			return;
		}
    	
        fBaseEvent event=aEvent;
        int mySize=0;
        // Hitting the high water mark suspends the queue and tells the handler once; -1 disables
        // the check.
        if (myQueue.size()>=myHighWaterMark&&myHighWaterMark!=-1)
        {
            if(!isSuspended)
            {
                isSuspended=true;
                myHandler.reachedHWM();
            }
        }
        synchronized (myQueue)
        {
            // With nothing queued and no writer active, the caller writes directly on its own
            // thread instead of queuing.
            if (!myNIOStream.isWriting()&&myQueue.size() == 0&&!inUserWrite)
            {
            	inUserWrite=true;
                mySize=1;
            }
            else
            {
            	myQueue.put(event);
            	// Schedule a pool write only if no other writer will pick this event up.
            	if (!myNIOStream.isWriting()&&!inUserWrite)
            	    queueTask();
            	return;
            }
        }
        // The pushing thread keeps draining the queue until it is empty or the NIO stream is busy,
        // so order is preserved.
        while (inUserWrite)
        {
            try
            {
                myHandler.processObject(event, mySize, false);
            } catch (IOException ex)
            {
                // Release the writer role so queued events are still drained by the pool.
                synchronized (myQueue)
                {
                    inUserWrite=false;
                    if (myQueue.size() != 0&&!myNIOStream.isWriting())
                        queueTask();
                }
                return;
            } catch (Throwable th)
            {
            	fConstants.logger.error("NIOQueue push - unhandled exception : "+th);
            	fConstants.logger.debug(th);
            }
            
            synchronized (myQueue)
            {
                mySize=myQueue.size();
                if (!myNIOStream.isWriting()&&mySize!=0)
                {
                    event=myQueue.pop();
                }
                else
                {
                	inUserWrite=false;
                    return;
                }
            }
        }
        
    }
    

    /**
     * Closes the queue and removes all data and prevents ay futher addition to
     * the underlying transport
     */
    public void close()
    {
        // getAndSet makes close and closeAndCopy run their body at most once.
        if (isClosed.getAndSet(true))
            return;
        
        synchronized(myQueue)
        {
            //we've got the lock so relase the objects 
            while(myQueue.size()!=0)
                myQueue.pop();
        }
    }

    /**
     * Copy from current queue to new queue and stop writing to this driver
     * 
     * @param aQueue
     */
    public void closeAndCopy(fProcessQueue aQueue)
    {
        if (isClosed.getAndSet(true))
            return;
        
        // Unregistering stops writeReady callbacks scheduling more writes during the move.
        myNIOStream.registerCallback(null);
        
        //try waiting for any existing writes to finish
        int max=0;
        // Waits up to about one second for a direct write in progress to finish before moving
        // events.
        while (inUserWrite&&max<10)
        {
        	max++;
        	try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                
            }
        }
        
      //we've got the lock for any future writes now copy
        synchronized(myQueue)
        {
            while(myQueue.size()!=0)
                aQueue.push(myQueue.pop());
            
        }
    }

    private void queueTask()
    {
        if (!isScheduled)
        {
            isScheduled = true;
            myPool.addTask(this);
        }
    }

    public void writeReady()
    {
    	if (isClosed.get())
		{
			return;
		}
    
        synchronized (myQueue)
        {
            writeReady = true;
            if (myQueue.size() != 0)
                queueTask();
            else
                if (isSuspended)
                    queueTask();
        }

    }

    /**
     * Method called by the fThreadPool to loop the queue
     */
    public void execute()
    {
        // Resume the producer once the queue has drained to the low water mark.
        if (isSuspended&&myQueue.size()<=myLowWaterMark)
        {
            if (!isClosed.get())
            {
                isSuspended=false;
                
                myHandler.reachedLWM();
            }
        }

        synchronized(myQueue)
        {
        	// Only one of push or execute may write at a time; the other leaves the events for the
        	// active writer.
        	if (inUserWrite)
        		return;
            inUserWrite=true;
        }
        int max=0;
        if (myQueue.size()==0&&writeReady)
        {
            try
            {
                // A null event with a ready channel lets the handler flush any pending output.
                myHandler.processObject(null, 1, true);
                writeReady=false;
            } catch (IOException ex)
            {
                // if we have an IO exception with a null object we can safely ignore
            } catch (Throwable th)
            {
            	fConstants.logger.error("NIOQueue execute - unhandled exception : "+th);
            	fConstants.logger.debug(th);
            }
        }
        
        
        // Stop when the stream has 20 or more buffered writes, after the loop count, or on close.
        while (myQueue.size() != 0&&myNIOStream.getBufferSize()<20&&max<=getLoopCount()&&!isClosed.get())
        {
            try
            {
            	max++;
            	fBaseEvent event = null;
            	int size=0;
                synchronized (myQueue)
                {
                	if (!isClosed.get())
                	{
                        size=myQueue.size();
                		event=myQueue.pop();
                	}
                }
                if (event!=null)
                    myHandler.processObject(event, size, true);
            } catch (IOException ex)
            {
               
            } catch (Throwable th)
            {
            	fConstants.logger.error("NIOQueue execute/Q -  unhandled exception : "+th);
            	fConstants.logger.debug(th);
            }
            
        }

        synchronized(myQueue)
        {
        	inUserWrite=false;
        }
        // A full stream buffer means the next pass must wait for a writeReady callback.
        if (myNIOStream.getBufferSize()>=20)
            writeReady=false;
        
    }

    public boolean reQueue()
    {
        if (isClosed.get())
            return false;
        boolean doQueue=false;
        synchronized (myQueue)
        {
            if (!myNIOStream.isWriting()&&myQueue.size() != 0)
                doQueue=true;
            else
            	doQueue = (myQueue.size() != 0&&writeReady);
            // The flag is cleared when not requeued so a later queueTask can schedule again.
            isScheduled=doQueue;
           
        }
        return doQueue;
    }
}
