package com.zalvavio.foundation.drivers.jdk;

/**
 * A default implementation of the thread wait which sleeps the current thread
 */
public class fDefaultThreadWait implements fThreadWait
{
    /**
     * Park for the specified amount of time
     * @param pWaitTime time to park for in milliseconds
     */
    public void park(long pWaitTime)
    {
        try
        {
            // An interrupt ends the wait early. The interrupt flag is set again, so callers
            // can see it.
            Thread.sleep(pWaitTime);
        }
        catch (InterruptedException e){ Thread.currentThread().interrupt(); }
    }

    /**
     * Returns if nano time precision is support
     * @return true if nano waits are supported
     */
    public boolean supportNanoWait()
    {
        // Always false, so waits go through park at millisecond precision.
        return false;
    }
}
