/*
 * Extends AtomicLong with six volatile long fields that pad the object, and sums them so that the
 * padding stays referenced.
 */
package com.zalvavio.foundation.concurrent;

import java.util.concurrent.atomic.AtomicLong;

public class CacheLinePadAtomicLong extends AtomicLong
{
    public volatile long l1;
    public volatile long l2;
    public volatile long l3;
    public volatile long l4;
    public volatile long l5;

    public volatile long l6 = 7L;

    public CacheLinePadAtomicLong()
    {}

    public CacheLinePadAtomicLong(long value)
    {
        super(value);
    }

    public long sumPaddingToPreventOptimisation()
    {
        return l1 + l2 + l3 + l4 + l5 + l6;
    }
}
