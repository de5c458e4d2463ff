/*
 * Queues events for a handler that writes them through an NIO output stream. When the stream is
 * idle and nothing is queued, push writes on the caller's own thread. Otherwise it queues the
 * event and hands this object to the shared write pool as a task. The stream calls writeReady when
 * it can accept more, which reschedules the task. execute then drains a bounded batch, and reQueue
 * tells the pool whether to run it again. The inUserWrite flag, guarded by the queue's monitor,
 * keeps processObject calls to one thread at a time, and isSuspended tracks the water marks
 * reported to the handler.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.fBufferDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * Implementation of a write queue.  Uses a write queue which will queue up requests and send them to the
 * driver through an NIO stream, so the process is asynchronous.
 */
public class fProcessNIOQueue extends fProcessQueue implements fWriteReadyCallback,fTask
{
  /**
   * Limit on events execute drains per run; the loop tests loops<=count, so up to count+1 events
   * are taken, e.g. 31 with the default of 30.
   */
  private static int sMyLoopCount = 30;

  /**
   * Thread count of numbers to drain before re-queuing.
   * @return number to remove
   */
  public static int getLoopCount(){return sMyLoopCount;}

  /**
   * Thread count of numbers to drain before re-queuing.
   * @param count this sets the max number drain
   */
  public static void setLoopCount(int count){sMyLoopCount = count;}

  /**
   * Static, so every instance shares it; queueTask adds this object here.
   */
  private static fThreadPool myPool = fThreadPool.getWritePool();
  private fNIOOutputStream myNIOStream;
  protected final fQueue<fBaseEvent> myQueue;
  /**
   * Volatile because isSuspended, push and execute read it outside the queue lock.
   */
  private volatile boolean isSuspended = false;
  /**
   * Set by queueTask and recomputed by reQueue, so repeated push or writeReady calls add the task
   * at most once while it is outstanding.
   */
  private boolean isScheduled = false;
  private boolean isClosed = false;
  /**
   * Set by writeReady; cleared after execute's null processObject call succeeds or once the stream
   * buffer reaches 20.
   */
  private boolean writeReady = true;
  /**
   * Claimed and released under the queue lock; only the thread that set it calls processObject
   * until it clears it.
   */
  private boolean inUserWrite = false;

  /**
   * Constructor
   * @param handler the handler which this is attached to
   * @param queue the queue of events for processing
   * @param lowWaterMark number of elements at which point the queue will re-activate
   * @param highWaterMark number of elements before suspending
   * @param driver the actual raw driver
   */
  public fProcessNIOQueue(fQueueHandler handler, fQueue<fBaseEvent> queue, int lowWaterMark, int highWaterMark, fBufferDriver driver)
  {
    super(handler, lowWaterMark, highWaterMark);
    myQueue = queue;
    myNIOStream = driver.getNIOOutputStream();
    // Registers for writeReady callbacks, which drive rescheduling once queued data can be
    // written.
    myNIOStream.registerCallback(this);
  }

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

  public boolean isWriting()
  {
    return myNIOStream.isWriting();
  }

  public void push(fBaseEvent event)
  {
    push(event,true);
  }

  public void push(fBaseEvent event, boolean immediate)
  {
    if (isClosed) return;

    // Runs before the lock; -1 disables the check, and the handler is told only on the change into
    // suspension.
    if ( (myQueue.size() >= myHighWaterMark && myHighWaterMark != -1) && (!isSuspended))
    {
      isSuspended = true;
      myHandler.reachedHWM();
    }

    int count;
    synchronized(myQueue)
    {
      // A busy stream, queued data or another thread's write all force the event onto the queue,
      // which keeps events in order.
      if (myNIOStream.isWriting() || myQueue.size() != 0 || inUserWrite )
      {
        myQueue.put(event);
        // The task is scheduled only when nobody is writing; otherwise the current writer or a
        // later writeReady drains the queue.
        if (!myNIOStream.isWriting() && !inUserWrite ) queueTask();
        return;
      }
      inUserWrite = true;
      count=1;
    }

    // The caller's thread writes its own event, then queued ones, until the stream turns busy or
    // the queue empties.
    while (inUserWrite)
    {
      try { myHandler.processObject(event,count,false); }
      catch(IOException e)
      {
        synchronized(myQueue)
        {
          // On an I/O failure the inline loop stops, and any leftovers go to the pool if the
          // stream is idle.
          inUserWrite = false;
          if (myQueue.size() != 0 && !myNIOStream.isWriting()) queueTask();
        }
        return;
      }
      catch(Throwable t)
      {
        // Other failures are logged and the loop moves on to the next queued event.
        fConstants.logger.error("NIOQueue push - unhandled exception : " + t);
        fConstants.logger.debug(t);
      }

      synchronized(myQueue)
      {
        // The queue size before the pop is passed as count, e.g. 3 queued gives count 3 for the
        // next event.
        count = myQueue.size();
        if (myNIOStream.isWriting() || count==0){ inUserWrite = false; return; }
        event = (fBaseEvent) myQueue.pop();
      }
    }
  }

  public void close() 
  {
    synchronized(myQueue)
    {
      // Once set, push returns at once and writeReady does nothing.
      isClosed = true;
      while( myQueue.size() !=0 )
      {
        myQueue.pop();
      }
    }
  }

  public void closeAndCopy(fProcessQueue q)
  {
    synchronized(myQueue)
    {
      // Pending events move into q in pop order.
      isClosed=true;
      while ( myQueue.size() != 0 ) q.push((fBaseEvent)myQueue.pop());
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
    // Schedules a drain when data is queued, or when suspended so that execute can check the low
    // water mark.
    if (isClosed) return;

    synchronized(myQueue)
    {
      writeReady = true;
      if (myQueue.size() != 0) queueTask();
      else if (isSuspended) queueTask();
    }
  }

  public void execute()
  {
    // Checked before the write guard, e.g. LWM 10 with 8 queued clears suspension and calls
    // reachedLWM.
    if (isSuspended && myQueue.size() <=  myLowWaterMark && !isClosed)
    {
      isSuspended = false;
      myHandler.reachedLWM();
    }

    synchronized(myQueue)
    {
      // Leaves while push writes inline; reQueue later decides whether the task stays scheduled.
      if (inUserWrite) return;
      inUserWrite = true;
    }

    int loops=0;

    // With nothing queued and the stream ready, processObject gets a null event and count 1;
    // writeReady stays set if that throws.
    if (myQueue.size() == 0 && writeReady)
    {
      try
      {
        myHandler.processObject(null,(long)1,true);
        writeReady = false;
      }
      catch(IOException e){}
      catch(Throwable t)
      {
        fConstants.logger.error("NIOQueue execute - unhandled exception : " + t);
        fConstants.logger.debug(t);
      }
    }

    // Drains while the stream buffer holds fewer than 20 and the batch limit is not passed; each
    // event goes out with the size read under the lock.
    while (myQueue.size() != 0 && myNIOStream.getBufferSize() < 20 && loops<=sMyLoopCount && !isClosed)
    {
      try
      {
        loops++;
        fBaseEvent event = null;
        int size = 0;
        synchronized (myQueue)
        {
          if (isClosed) continue;
          size = myQueue.size();
          event = (fBaseEvent) myQueue.pop();
        }
        if (event!=null)myHandler.processObject(event, size, true);
      }
      catch(IOException e){}
      catch(Throwable t)
      {
        fConstants.logger.error("NIOQueue execute/Q -  unhandled exception : " + t);
        fConstants.logger.debug(t);
      }
    }

    synchronized(myQueue) { inUserWrite=false; }
    // A full buffer means waiting for the next writeReady before another null call.
    if (myNIOStream.getBufferSize() >= 20) writeReady=false;
  }

  /**
   * Called by the pool: run again if events remain and either the stream is idle or writeReady is
   * set. The answer also becomes isScheduled, so false lets a later queueTask add the task afresh.
   */
  public boolean reQueue()
  {
    if (isClosed) return false;

    synchronized(myQueue)
    {
      boolean outstanding = false;
      if (!myNIOStream.isWriting() && myQueue.size() != 0) outstanding=true;
      boolean scheduled = false;
      if (outstanding || (myQueue.size() != 0 && writeReady)) scheduled = true;
      isScheduled = scheduled;
      return scheduled;
    }
  }
}
