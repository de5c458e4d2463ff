package com.zalvavio.foundation.concurrent;

/**
 * A spinlock that is <b><i>NOT</i></b> recursive.
 *
 */
public final class SpinLock
{
    public static final class dummy {}

    private final Sequence claimSequence = new Sequence(0);
    private final Sequence currentSequence = new Sequence(0);
    private final ThreadLocal<Sequence> mySequenceThreadLocal = new ThreadLocal<Sequence>()
    {
        @Override
        protected Sequence initialValue()
        {
            return new Sequence(-1);
        }
    };

    /**
     * Acquires the lock
     */
    public void lock()
    {
        // A ticket lock. Each call draws the next ticket and waits until currentSequence reaches
        // ticket minus one, so threads enter in arrival order.
        final Sequence mySequence = mySequenceThreadLocal.get();
        // -1 means this thread holds no ticket. A second lock() before unlock() throws.
        if(-1L != mySequence.get())
        {
            throw new IllegalStateException("Previous lock has not be unlocked");
        }

        final long myTickNumber = claimSequence.incrementAndGet();
        mySequence.setOrdered(myTickNumber);

        // Determine the "previous" tick
        final long previousTick = myTickNumber - 1;

        // Wait until the previous tick has changed the state of the lock
        while(previousTick != currentSequence.get())
        {
            // Yields rather than busy-spins while an earlier ticket holds the lock.
            Thread.yield();
        }
    }

    /**
     * Releases the claim on the lock
     */
    public void unlock()
    {
        // The ticket is per thread, so only the thread that called lock() can release it.
        // Publishing it lets the next ticket holder proceed.
        final Sequence mySequence = mySequenceThreadLocal.get();
        final long myTickNumber = mySequence.get();

        if(-1L == myTickNumber)
        {
            throw new IllegalStateException("Unlocked called without having claimed the lock");
        }

        // Release the lock
        currentSequence.setOrdered(myTickNumber);

        // Reset our sequence
        mySequence.setOrdered(-1L);
    }
}
