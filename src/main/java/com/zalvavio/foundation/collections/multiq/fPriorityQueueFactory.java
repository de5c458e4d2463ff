package com.zalvavio.foundation.collections.multiq;

public final class fPriorityQueueFactory
{
    /**
     * Ten levels, indexes 0..9, is the range fConcurrentLinkedPriorityQueue accepts.
     */
    public static int sPriorityQueueNumber = 10;
}
