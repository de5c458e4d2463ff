package com.zalvavio.foundation.base;

/**
 * Interface to implement on any classes wishing to listen for minute boundaries
 */
public interface fMinuteListener
{
    /**
     * Called when the minute ticks over
     * @param startTime the time of the tick
     */
    public void tick(long startTime);
}
