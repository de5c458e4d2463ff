/*
 * Bounded queue for many producers and one consumer, built on a power-of-two array and two
 * counters: tailSequence, the last slot claimed by a producer, and headSequence, the last slot
 * taken. put claims with an atomic increment, waits while the slot is a full lap ahead of the
 * head, then stores with an ordered write. take waits until the tail passes the head, waits for
 * the element to appear, clears the slot and only then advances the head. take must run on a
 * single thread, since it reads and sets headSequence without an atomic claim, and elements must
 * not be null because null marks an unfilled slot.
 */
package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.util.concurrent.locks.LockSupport;

/**
 * A concurrent queue implementation optimised for many producers with a single consumer thread.
 *
 * <pre>
 * <code>
 *         ManyToOneConcurrentArrayQueue<String> queue = new ManyToOneConcurrentArrayQueue<String>(capacity);
 *
 *         // Add an item to the queue.
 *         queue.put("test");
 *
 *         // Retrieve an item from the queue and spin internally until one is available.
 *         queue.take();
 *
 * </code>
 * </pre>
 *
 * @param <T> element types in queue.
 */
public final class ManyToOneConcurrentArrayQueue<T>
{
    private static final fUnSafe unsafe;
    private static final int arrayBase;
    private static int arrayScale;
    /**
     * Busy checks take makes before it starts parking between checks.
     */
    private static final int SPIN_TRIES = 1000;


    private static final  long INITIAL_SEQUENCE = -1;
    private final Object[] buffer;

    private final int mask;
    private final Sequence headSequence = new Sequence(INITIAL_SEQUENCE);
    private final Sequence tailSequence = new Sequence(INITIAL_SEQUENCE);

    /**
     * Per-producer copy of the last head seen, so the shared head is read only when the buffer may
     * be full.
     */
    private final ThreadLocal<Sequence> consumerSequenceCacheThreadLocal = new ThreadLocal<Sequence>()
    {
        @Override
        protected Sequence initialValue()
        {
            return new Sequence(INITIAL_SEQUENCE);
        }
    };

    /**
     * Constructs a queue with the given capacity.
     *
     * @param capacity of the of the internal buffer. Must be power of 2
     */
    public ManyToOneConcurrentArrayQueue(final int capacity)
    {
        if ((capacity & (capacity - 1)) != 0)
        {
            throw new IllegalArgumentException("capacity must be a power of 2, capacity=" + capacity);
        }

        mask = capacity - 1;
        buffer = new Object[capacity];

    }

    public void put(T element)
    {
        final long nextSequence = tailSequence.incrementAndGet();

        // E.g. capacity 4, claimed sequence 6: wrap point 2, so the producer waits until element
        // 2, the previous user of slot 2, has been taken.
        long wrapPoint = nextSequence - getCapacity();

        Sequence cachedConsumerSequence = consumerSequenceCacheThreadLocal.get();
        if(wrapPoint > cachedConsumerSequence.get())
        {
            long headSequence;
            while (wrapPoint > (headSequence = this.headSequence.get()))
            {
                LockSupport.parkNanos(1L);
            }

            cachedConsumerSequence.setOrdered(headSequence);
        }

        final int index = (int)nextSequence & mask;
        int offset = calculateOffset(index);

        unsafe.putOrderedObject(buffer, offset, element);
    }


    public T take()
    {
        int spinAttempts = SPIN_TRIES;

        final long nextSequence = headSequence.get() + 1;

        // The tail can move ahead of the store, hence the second wait on the slot below.
        while (nextSequence > tailSequence.get())
        {
            spinAttempts = applyBackOff(spinAttempts);
        }

        final int index = (int)nextSequence & mask;
        int offset = calculateOffset(index);


        T temp;
        do
        {
            temp = (T)unsafe.getObjectVolatile(buffer, offset);
        }
        while (null == temp);

        // Cleared before the head moves, so a producer waiting on the wrap point cannot store into
        // this slot and then have it wiped.
        unsafe.putOrderedObject(buffer, offset, null);

        headSequence.setOrdered(nextSequence);

        return temp;
    }

    public int getCapacity()
    {
        return buffer.length;
    }

    public int getSize()
    {
        // Counts claimed elements whose store may not have happened yet.
        return (int)(tailSequence.get() - headSequence.get());
    }

    private static int calculateOffset(final int index)
    {
        return arrayBase + (index << arrayScale);
    }

    private int applyBackOff(int spinAttempts)
    {
        // Once attempts reach 0 they stay there, so every later pass parks 1 ns.
        if (spinAttempts == 0)
        {
            LockSupport.parkNanos(1L);
        }
        else
        {
            spinAttempts--;
        }

        return spinAttempts;
    }

    static
    {
        try
        {
            unsafe = fJDKHelperBase.getUnsafe();
            arrayBase = unsafe.arrayBaseOffset(Object[].class);
            int s = unsafe.arrayIndexScale(Object[].class);

            if (4 == s)
            {
                arrayScale = 2;
            }
            else if (8 == s)
            {
                arrayScale = 3;
            }
            else
            {
                throw new IllegalStateException("Unknown pointer size");
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
