package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * Counts events in a ring of buckets, each one quantum long, and compares the average count per
 * bucket with the threshold.
 */
public class fRateToggle extends fScheduledTask
{
    private final long myQuantum;
    private final int[] myCounters;
    private int myCounterIdx;
    private final long myThreshold;
    private final long myDelay;
    private final fRateChangeListener myListener;
    private long myTimeInHigh;
    private boolean isClosed=false;
    
    /**
     * 
     * @param aThreshold The rate threshold
     * @param aListener The listener to notify of the change
     */
    public fRateToggle(long aThreshold,fRateChangeListener aListener)
    {
        super();
        // 10 buckets of 100 ms cover one second, so a threshold of 1000 per second becomes 100 per
        // bucket.
        myQuantum = 100l;
        myCounters = new int[10];
        myCounterIdx = 0;
        myCounters[myCounterIdx]=0;
        myDelay=100;
        myListener = aListener;
        myThreshold = aThreshold/10;
        fThreadScheduler.getInstance().addTask(this, myQuantum);
    }
    /**
     * 
     * @param aQuantum How often to add to the total number of messages
     * @param aCounters How many quantums to store, i.e. how many buckets to add up together
     * @param aThreshold The rate threshold per bucket
     * @param aDelay The delay before turning off the listener
     * @param aListener The listener to notify of the change
     */
    public fRateToggle(long aQuantum,int aCounters,long aThreshold,long aDelay,fRateChangeListener aListener)
    {
        myQuantum = aQuantum;
        myCounters = new int[aCounters];
        myCounterIdx = 0;
        // aCounters must be at least 1, or this throws.
        myCounters[myCounterIdx]=0;
        myDelay = aDelay;
        myListener = aListener;
        myThreshold = aThreshold;
        fThreadScheduler.getInstance().addTask(this, myQuantum);
    }
    
    public void close()
    {
        isClosed=true;
    }
    
    public synchronized void update()
    {
        myCounters[myCounterIdx]++;
    }
    
    @Override
    public long reSchedule()
    {
        // Returning -1 stops the task from being scheduled again.
        if (isClosed) return DO_NOT_RESCHEDULE;
        return myQuantum;
    }

    @Override
    public void execute()
    {
        long ttl=0;
        for (int i=0;i<myCounters.length;i++)
        {
            ttl+=myCounters[i];
        }
        // Integer division: a total of 1005 over 10 buckets averages 100, which does not exceed a
        // threshold of 100.
        if ((ttl/myCounters.length) > myThreshold)
        {
            // A myTimeInHigh of 0 means the high state is not active, so inHighRate fires only
            // once per high period.
            if (myTimeInHigh==0)
            {
                myListener.inHighRate();
                myTimeInHigh =  fTimer.currentTimeMillis();
            }
        }
        else
        {
            if (myTimeInHigh!=0)
            {
                // The delay is counted from when the high state began, not from when the rate last
                // went high.
                if (myTimeInHigh+myDelay < fTimer.currentTimeMillis())
                {
                    myTimeInHigh =0;
                    myListener.outOfHighRate();
                }
            }
        }
        synchronized (this)
        {
            myCounterIdx++;
            if (myCounterIdx==myCounters.length) myCounterIdx=0;
            // The oldest bucket is cleared so that it can count the next quantum.
            myCounters[myCounterIdx]=0;
        }
    }

}
