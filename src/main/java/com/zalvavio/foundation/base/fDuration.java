package com.zalvavio.foundation.base;

/**
 * This class provides a simple timer used to monitor durations and can be
 * polled or stopped 
 */
public class fDuration
{
    /**  The start time */
    public long    myStart = 0;
    /**  The end time */
    public long    myEnd = 0;

    public long p0 = 0;
    public long p1 = 0;
    public long p2 = 0;
    public long p3 = 0;
    public long p4 = 0;
    public long p5 = 0;
    public long p6 = 0;

    public long q0 = 0;
    public long q1 = 0;
    public long q2 = 0;
    public long q3 = 0;
    public long q4 = 0;
    public long q5 = 0;
    public long q6 = 0;
    
    /**
     * Creates and starts a new timer 
     */
    public fDuration()
    {
        start();
    }

    /**
     * Starts the timer
     */
    public void start()
    {
        myStart = System.currentTimeMillis();
        myEnd = -1;
    }

    /**
     * This method ends the timer and notes the end time
     */
    public void stop()
    {
        myEnd = System.currentTimeMillis();
    }

    /**
     * Returns the duration between end (or now, if still running) and start
     * 
     * @return the current duration
     */
    public long getDuration()
    {
        long end = (myEnd == -1) ? System.currentTimeMillis() : myEnd;
        return end - myStart;
    }

    
}
