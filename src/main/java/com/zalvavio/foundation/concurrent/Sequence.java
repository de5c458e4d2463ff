package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;

/**
 * <p>
 * Concurrent sequence class.
 * </p>
 * Uses unsafe operations where available, otherwise falls back to plain array access.
 * <p>
 * The value is kept in the middle of an array to pad it against cacheline sharing.
 */
public final class Sequence
{
    private static final fUnSafe unsafe;
    private static long valueOffset;

    /**
     * With unsafe available the value sits at index 7, leaving seven padding longs on each side
     * (0..6 and 8..14).
     */
    private final long[] array = new long[15];

    static
    {
        try
        {
            unsafe = fJDKHelperBase.getUnsafe();

            if(unsafe != null)
            {
                // Byte offset of element 7, the array base offset plus 7 element sizes. For
                // example, base 16 and scale 8 give 16 + 56 = 72.
                valueOffset = unsafe.arrayBaseOffset(long[].class) + (unsafe.arrayIndexScale(long[].class) * 7);
            }
            else
            {
                // Without unsafe, every method uses array[0] instead, with no padding before it.
                valueOffset = 0L;
            }
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts the sequence at 0
     */
    public Sequence()
    {

    }

    /**
     * Construct a sequence with a given initial value.
     *
     * @param initialValue
     *            The initial value for this sequence.
     */
    public Sequence(final long initialValue)
    {
        setOrdered(initialValue);
    }

    /**
     * Add value as an ordered/lazySet operation. Not atomic.
     *
     * @param value
     *            to be added.
     */
    public void orderedIncrement(final long value)
    {
        // This reads and then writes, so concurrent callers can lose increments.
        if(unsafe != null)
            unsafe.putOrderedLong(array, valueOffset, get() + value);
        else
            array[0] += value;
    }

    /**
     * Perform a volatile read of the sequence.
     *
     * @return The current value of the sequence.
     */
    public long get()
    {
        if(unsafe != null)
            return unsafe.getLongVolatile(array, valueOffset);
        else
            return array[0];
    }

    /**
     * Performs an ordered write of the sequence. The intent is a Store/Store barrier between this write and any previous store.
     *
     * @param value
     *            The new value for the sequence.
     */
    public void setOrdered(final long value)
    {
        if(unsafe != null)
            unsafe.putOrderedLong(array, valueOffset, value);
        else
            array[0] = value;
    }

    /**
     * Perform a compare and set operation on the sequence.
     *
     * @param expectedValue
     *            The expected current value.
     * @param newValue
     *            The value to update to.
     * @return true if the operation succeeds, false otherwise.
     */
    public boolean compareAndSet(final long expectedValue, final long newValue)
    {
        if(unsafe != null)
            return unsafe.compareAndSwapLong(array, valueOffset, expectedValue, newValue);
        else
        {
            // This path compares and sets under the array lock, so the add and sub loops retry
            // when another writer changed the value.
            synchronized(array)
            {
                if(array[0] != expectedValue)
                    return false;
                array[0] = newValue;
                return true;
            }
        }
    }

    /**
     * Atomically increment the sequence by one.
     *
     * @return The value after the increment
     */
    public long incrementAndGet()
    {
        return addAndGet(1L);
    }

    public long decrementAndGet()
    {
        return subAndGet(1L);
    }

    /**
     * Atomically add the supplied value.
     *
     * @param increment
     *            The value to add to the sequence.
     * @return The value after the increment.
     */
    public long addAndGet(final long increment)
    {
        long currentValue;
        long newValue;

        // Retries until no other writer changed the value between the read and the swap.
        do
        {
            currentValue = get();
            newValue = currentValue + increment;
        } while(!compareAndSet(currentValue, newValue));

        return newValue;
    }

    /**
     * Same retry loop as addAndGet, with the amount subtracted.
     */
    public long subAndGet(final long dec)
    {
        long currentValue;
        long newValue;

        do
        {
            currentValue = get();
            newValue = currentValue - dec;
        } while(!compareAndSet(currentValue, newValue));

        return newValue;
    }

    /**
     * Get and add value with compare and swap.
     *
     * @param increment
     *            value to add before returning.
     * @return value before add.
     */

    public long getAndAdd(final long increment)
    {
        long currentValue;
        long newValue;

        do
        {
            currentValue = get();
            newValue = currentValue + increment;
        } while(!compareAndSet(currentValue, newValue));

        return currentValue;
    }

    /**
     * Get and add value with compare and swap.
     *
     * @return value before add.
     */
    public long getAndIncrement()
    {
        return getAndAdd(1L);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return Long.toString(get());
    }
}
