/*
 * Callbacks reporting a connection queue crossing its low or high water mark, access or push waits
 * past a limit, and a block past its limit or ending, with queue length and in/out event counts.
 */
package com.zalvavio.nirvana.client;

public interface nConnectionQueueListener
{
    void reachedLWM(final long aLowWaterMark, final int aQueueLength);
    
    void reachedHWM(final long aHighWaterMark, final int aQueueLength);
    
    void reachedAccessWaitLimit(final long aWaitMS, final int aQueueLength, final long anOutEventsCount, final long anInEventsCount);
    
    void reachedPushWaitLimit(final long aWaitMS, final int aQueueLength, final long anOutEventsCount, final long anInEventsCount);
    
    void reachedQueueBlockLimit(final long aBlockedMS, final int aQueueLength, final long anOutEventsCount, final long anInEventsCount);
    
    void queueUnBlocked(final long aBlockedMS, final int aQueueLength, final long anOutEventsCount, final long anInEventsCount);
}
