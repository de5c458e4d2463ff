/*
 * Runs submitted objects on one dedicated worker thread, handing each to a callback with a flag
 * that is true for the last task of the batch the worker saw available. Producers claim a sequence
 * from queueClaimSequence, wait until that slot is no longer a full lap ahead of the worker, then
 * store the task with an ordered write. The worker reads slots with volatile reads, waits on a
 * null slot because a claim can be visible before its store, clears the slot, runs the callback
 * and advances workerSequence. The thread strategy sets how the worker waits for work; with BLOCK,
 * producers unpark it.
 */
package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Executor that processes tasks in a dedicated single thread from a task provider.
 * It distinguishes between end of batch events and initial batch events.
 */
public final class BatchAwareSingleThreadedExecutor
{
    private static final fUnSafe unsafe;
    private static final int arrayBase;
    /**
     * Shift that turns a slot index into a byte offset: 2 for 4-byte references, 3 for 8-byte, set
     * once in the static block.
     */
    private static int arrayScale;

    private static final  long INITIAL_SEQUENCE = -1;
    private final ThreadStrategy threadStrategy;
    private final long THREAD_PARK_TIME;
    /**
     * Set by the worker around its park in BLOCK mode so producers unpark only when it may be
     * parked; starting true makes early producers wake it.
     */
    private  volatile boolean workerBlocked = true;
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    private final BatchAwareTaskExceptionHandler exceptionHandler;
    private final Object[] buffer;
    /**
     * Slot of a sequence is sequence & mask; e.g. capacity 8, sequence 11 gives slot 3.
     */
    private final int mask;

    private final Sequence queueClaimSequence = new Sequence(INITIAL_SEQUENCE);
    private final Sequence workerSequence = new Sequence(INITIAL_SEQUENCE);

    private final Worker worker;

    private final BatchAwareCallbackTask  myCallback;

    private final String name;

    /**
     * Each producer caches the last worker position it saw, so it reads workerSequence only when
     * the cache says the slot might still be in use.
     */
    private final ThreadLocal<Sequence> minWorkerSequenceCacheThreadLocal = new ThreadLocal<Sequence>()
    {
        @Override
        protected Sequence initialValue()
        {
            return new Sequence(INITIAL_SEQUENCE);
        }
    };

    private static int calculateOffset(final int index)
    {
        // E.g. base 16 with 4-byte references: index 3 gives 16 + (3 << 2) = 28.
        return arrayBase + (index << arrayScale);
    }

    /**
     * Construct an single threaded executor that requires you to pass an exception handler, callback and thread strategy.
     * Takes in a name to give the dispatch thread
     *
     *
     * @param capacity of the of the internal buffer. Must be power of 2
     * @param threadStrategy strategy used for dealing with contention on the thread.
     * @param myCallback the callback invoked for each task
     * @param eventHandler error handler for the internal dispatching thread
     * @param name The nane to give the dispatch thread
     * @param threadParkTime the time to park for thread waiting is using BLOCK strategy
     */
    public BatchAwareSingleThreadedExecutor(final int capacity, final ThreadStrategy threadStrategy,BatchAwareCallbackTask myCallback, final BatchAwareTaskExceptionHandler eventHandler, String name, long threadParkTime)
    {
        // Masking needs a power of two; e.g. 12 fails because 12 & 11 = 8.
        if ((capacity & (capacity - 1)) != 0)
        {
            throw new IllegalArgumentException("Queue size must be a power of 2, capacity=" + capacity);
        }

        if(null == eventHandler)
        {
            throw new NullPointerException("exception handler cannot be null");
        }

        this.myCallback = myCallback;

        this.name = name;
        this.threadStrategy = threadStrategy;
        // Nanoseconds the worker parks per wait under BLOCK.
        THREAD_PARK_TIME = threadParkTime;
        this.exceptionHandler = eventHandler;

        mask = capacity - 1;
        buffer = new Object[capacity];

        worker = new Worker(workerSequence);
        worker.setName(this.name + "-execThread");
        worker.setDaemon(true);
        worker.start();
    }

    public void shutdown()
    {
        // Only the first call interrupts; the worker leaves through the isShutdown check in
        // waitFor, which runs only when no claimed task is left, so claimed tasks are still
        // processed.
        if(this.isShutdown.compareAndSet(false, true))
        {
            worker.interrupt();
        }
    }

    public int getPendingQueueSize()
    {
        // Claimed minus processed, so it includes tasks claimed but not yet stored; e.g. claim 9,
        // worker 5 gives 4.
        return (int)(queueClaimSequence.get() - workerSequence.get());
    }

    /**
     * Executed by publishers
     *
     * @param task the task to run.
     */
    public void execute(final Object task)
    {
        if(isShutdown.get())
        {
            throw new IllegalStateException("Executor has been shutdown");
        }

        long nextSequence = queueClaimSequence.incrementAndGet();

        // Must precede put, since the slot may still hold the task one capacity earlier.
        waitForSlot(nextSequence);

        put(task, nextSequence);

        // Unparking after the store means a woken worker finds the task in place.
        if(ThreadStrategy.BLOCK == threadStrategy && workerBlocked)
        {
            LockSupport.unpark(worker);
        }

    }

    private void waitForSlot(long nextSequence)
    {
        // E.g. capacity 8, sequence 10: wrap point 2, so the producer waits until the worker has
        // processed sequence 2, the previous user of slot 2.
        long wrapPoint = nextSequence - buffer.length;

        Sequence cachedWorkerSequence = minWorkerSequenceCacheThreadLocal.get();

        if(wrapPoint > cachedWorkerSequence.get())
        {
            long minSequence;

            while(wrapPoint > (minSequence = workerSequence.get()))
            {
                // Under BLOCK a full buffer may mean a parked worker, so the producer wakes it
                // before backing off.
                if(ThreadStrategy.BLOCK == threadStrategy)
                {
                    if(workerBlocked)
                    {
                        LockSupport.unpark(worker);

                        Thread.yield();
                    }
                }

                LockSupport.parkNanos(1L);
            }

            cachedWorkerSequence.setOrdered(minSequence);
        }
    }

    private void put(final Object task, final long sequence)
    {
        int index = (int)sequence & mask;
        int offset = arrayBase + (index << arrayScale);

        // Ordered store publishes the task; the worker's volatile read then sees the full object.
        unsafe.putOrderedObject(buffer, offset, task);
    }

    private final class Worker extends Thread
    {

        private final Sequence sequence;


        public Worker(final Sequence sequence)
        {
            this.sequence = sequence;
        }

        @Override
        public void run()
        {
            try
            {
                // workerSequence starts at -1, so processing begins at sequence 0.
                long nextSequence = sequence.get() + 1L;

                while (true)
                {
                    nextSequence = processBatch(nextSequence);
                }
            }
            catch(InterruptedException e)
            {
                return;
            }
        }

        private long processBatch(long availableSequence) throws InterruptedException
        {
            Object eventObject = null;

            // The highest claimed sequence at this moment marks the end of this batch.
            final long waitForSequence = waitFor(availableSequence);

            while (availableSequence <= waitForSequence)
            {
                int offset = calculateOffset((int)availableSequence & mask);

                int spinAttempts = 1000;
                // A claimed slot may not be filled yet, so the worker waits on null, yielding
                // after every 1000 tries.
                while (null == (eventObject = unsafe.getObjectVolatile(buffer, offset)))
                {
                    if(0 == --spinAttempts)
                    {
                        spinAttempts = 1000;
                        Thread.yield();
                    }
                }

                // Clearing the slot keeps the null check valid on the next lap and drops the
                // reference.
                unsafe.putOrderedObject(buffer, offset, null);

                // Tasks claimed while this batch runs form the next batch, so only the sequence
                // found by waitFor gets true.
                runTask(eventObject, availableSequence == waitForSequence);

                // Published after the callback, so producers cannot reuse the slot before the task
                // is done; the post-increment records this sequence, then moves on.
                sequence.setOrdered(availableSequence++);
            }

            return availableSequence;
        }

        private long waitFor(long availableSequence) throws InterruptedException
        {
            long currentCursorSequence;

            while ((currentCursorSequence = queueClaimSequence.get()) < availableSequence)
            {
                if(isShutdown.get())
                {
                    throw new InterruptedException();
                }

                // SPIN busy-loops, BLOCK parks up to THREAD_PARK_TIME with workerBlocked raised,
                // MICRO_SLEEP parks 1 ns.
                switch (threadStrategy)
                {
                    case SPIN:
                        break;

                    case BLOCK:

                        workerBlocked = true;

                        LockSupport.parkNanos(this, THREAD_PARK_TIME);

                        workerBlocked = false;

                        continue;

                    case MICRO_SLEEP:

                        LockSupport.parkNanos(1L);
                        break;
                }
            }

            return currentCursorSequence;
        }

        private void runTask(Object event, boolean b) throws InterruptedException
        {
            try
            {
                myCallback.run(event, b);
            }
            catch(Throwable ex)
            {
                // The callback works on plain objects, so the handler receives null as the task;
                // the worker keeps running afterwards.
                exceptionHandler.handle(ex, null);
            }
        }
    }

    static
    {
        try
        {
            unsafe = fJDKHelperBase.getUnsafe();
            arrayBase = unsafe.arrayBaseOffset(Object[].class);
            // Any reference size other than 4 or 8 bytes aborts class initialisation.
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
