/*
 * Keeps two lists of counters, active and paused, and only the active ones advance. add ignores a
 * counter already in either list, and pause and cont move a counter between the lists. del removes
 * a counter from both lists only when its usage count is zero. The list changes and the increment
 * pass all lock the ticker, so no counter can move between lists during a pass.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.threads.fThread;

import java.util.Vector;

/**
 * Singleton daemon thread, started when the class loads. About once a second it advances every
 * active counter by one and notifies its observers.
 */
public class fTicker extends fThread
{
    private static fTicker myInstance = new fTicker();
    /**
     * Cleared by close. The loop checks it only after a sleep and a pass finish, so one more tick
     * can follow close.
     */
    boolean canRun = true;
    private final Vector<fCounter> myActiveCounters = new Vector<fCounter>();
    private final Vector<fCounter> myPausedCounters = new Vector<fCounter>();

    private fTicker()
    {
        this.setDaemon(true);
        this.setName("Scheduler-Ticker Thread");
        start();
    }

    public static fTicker getInstance()
    {
        return myInstance;
    }

    public synchronized void add(fCounter counter)
    {
        // The duplicate check makes repeated adds of the same counter harmless, for example from
        // several triggers on one timer.
        if ( myActiveCounters.contains(counter) ||myPausedCounters.contains(counter)) return;

        myActiveCounters.addElement(counter);
    }

    public synchronized void del(fCounter counter)
    {
        if ( counter.myActualCounter.myUsageCount ==0)
        {
            myActiveCounters.remove(counter);
            myPausedCounters.remove(counter);
        }
    }

    public synchronized void pause(fCounter counter)
    {
        if ( myActiveCounters.contains(counter))
        {
            myActiveCounters.remove(counter);
            myPausedCounters.addElement(counter);
        }
    }

    public synchronized void cont(fCounter counter)
    {
        if ( myPausedCounters.contains(counter))
        {
            myPausedCounters.remove(counter);
            myActiveCounters.addElement(counter);
        }
    }

    public void close()
    {
        canRun =false;
    }

    @Override
    public void run()
    {
        while ( canRun)
        {
            try
            {
                // The sleep comes before the increment, so a newly added counter first advances up
                // to a second later. Ticks are a second apart plus the time each pass takes.
                Thread.sleep(1000);
                synchronized (this)
                {
                    // An exception from increment ends this pass, so the remaining counters miss
                    // this tick. The catch below swallows the exception, or an interrupt, and the
                    // loop carries on.
                    for(int i =0;i<myActiveCounters.size();i++)
                    {
                        fCounter count = myActiveCounters.elementAt(i);
                        count.myActualCounter.increment();
                    }
                }
            }
            catch ( Exception e)
            {
            }
        }
    }

}
