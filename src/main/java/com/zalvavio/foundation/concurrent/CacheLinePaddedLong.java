/*
 * Holds a plain long beside six volatile padding fields; get, set and getAndincrement are
 * unsynchronized, and getAndincrement returns the value from before the increment.
 */
package com.zalvavio.foundation.concurrent;

public class CacheLinePaddedLong
{
    public volatile long l1, l2, l3, l4, l5;
    public volatile long l6 = 7L;

    private long value = 0L;

    public CacheLinePaddedLong()
    {}

    public CacheLinePaddedLong(long value)
    {
        this.value = value;
    }

    public long sumPaddingToPreventOptimisation()
    {
        return l1 + l2 + l3 + l4 + l5 + l6;
    }

    public long get() { return value; }

    public void set(long newValue) { value = newValue; }

    public long getAndincrement()
    {
        return value++;
    }
}
