/*
 * Runs timed fLongPollTask objects on a daemon thread started by its constructor. Callers add,
 * remove and re-time tasks; the loop repeatedly pulls every task whose absolute millisecond
 * deadline has passed, up to 1024 per pass, and runs them outside the lock so other threads can
 * keep changing the list. An empty list waits until add wakes it; a non-empty one is rechecked
 * about every millisecond, since deadlines can be moved earlier without a wake-up.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.threads.fThread;

import java.util.ArrayList;
import java.util.List;

public class fLongPollDriverFlusher extends fThread
{
  private static final int sRunListSize = 1024;
  private final List<fLongPollTask> myMap;
  private volatile boolean shutdown = false;

  public fLongPollDriverFlusher()
  {
    myMap = new ArrayList<fLongPollTask>(sRunListSize);
    setName("LongPoll-Thread");
    setDaemon(true);
    start();
  }

  synchronized public void add(fLongPollTask task)
  {
    myMap.add(task);
    // The thread waits with no limit only when the list is empty, so a wake-up is needed only when
    // it goes from empty to one task.
    if (myMap.size() == 1)
    {
      this.notify();
    }
  }

  synchronized public void del(fLongPollTask task)
  {
    myMap.remove(task);
  }

  public boolean contains(fLongPollTask task)
  {
    return myMap.contains(task);
  }

  public void shutdown()
  {
    shutdown = true;
  }

  public void run()
  {
    fLongPollTask[] runList = new fLongPollTask[sRunListSize];
    while (!shutdown)
    {
      int index = 0;
      fLongPollTask cmd = null;
      long ts = System.currentTimeMillis();
      synchronized (this)
      {
        int i = 0;
        while (i < myMap.size())
        {

          cmd = myMap.get(i);
          if (cmd.getTimeout() < ts)
          {
            myMap.remove(i);
            // Removing at i shifts the next task into slot i, so the index only moves on when
            // nothing was removed.
            runList[index] = cmd;
            index++;
          }
          else
          {
            i++;
          }
          if (index == sRunListSize)
          {
            break;
          }
        }
      }
      for (int j = 0; j < index; j++)
      {
        runList[j].run();
      }
      try
      {
        // wait for more tasks unless the run list was filled
        if (index < sRunListSize)
        {
          synchronized (this)
          {
            if (myMap.size() == 0)
            {
              this.wait();
            }
            else
            {
              this.wait(1);
            }
          }
        }
      }
      catch (InterruptedException e)
      {
        // woken early, go back to the top and check for expired tasks
      }
    }
    myMap.clear();
  }

}
