package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * The different strategies the executor can use when it encounters contention on the Sequence cursor.
 */
public enum ThreadStrategy
{
    /**
     * Uses parkNanos and will block the thread
     */
    BLOCK,
    /**
     * Uses the parkNanos and wont block the thread
     */
    MICRO_SLEEP,
    /**
     * Uses a busy spin and wont block the thread
     */
    SPIN;

}
