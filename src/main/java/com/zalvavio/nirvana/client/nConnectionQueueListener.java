package com.zalvavio.nirvana.client;

/**
 * Listener for connection queue conditions, with one callback per mark, limit or unblock notice.
 */
public interface nConnectionQueueListener
{
    void reachedLWM(final long p0, final int p1);
    
    void reachedHWM(final long p0, final int p1);
    
    void reachedAccessWaitLimit(final long p0, final int p1, final long p2, final long p3);
    
    void reachedPushWaitLimit(final long p0, final int p1, final long p2, final long p3);
    
    void reachedQueueBlockLimit(final long p0, final int p1, final long p2, final long p3);
    
    void queueUnBlocked(final long p0, final int p1, final long p2, final long p3);
}
