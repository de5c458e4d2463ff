package com.zalvavio.foundation.base;

public interface fMonitorable
{
    /**
     * One minute, 60 × 1000 = 60000 ms. Used by any implementation that does not override
     * monitorInterval.
     */
    final static long DEFAULT_INTERVAL = 60L * 1000L;

    /**
     * Object will be rectified periodically if its state function returns FAIL
     * 
     * @throws Exception When the rectify operation has failed.
     */
    public void rectify() throws Exception;
    
    /**
     * Monitored object returns its current state
     * @return the state
     */
    public fMonitorState state();
    
    /**
     * The time period between calls to {@link #rectify}.
     * If not implemented then {@link #DEFAULT_INTERVAL} is used.
     * 
     * @return the number of milliseconds between calls to {@link #rectify}
     */
    public default long monitorInterval()
    {
        return DEFAULT_INTERVAL;
    }
}
