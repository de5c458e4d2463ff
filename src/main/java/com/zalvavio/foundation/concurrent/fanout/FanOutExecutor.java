package com.zalvavio.foundation.concurrent.fanout;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * An executor that will return tasks to be executed. Once tasks have been claimed, they should be submitted so that they are picked up by the fan out workers.
 *
 * @param <T> The task type.
 */
public final class FanOutExecutor<T extends FanOutTask> extends fScheduledTask
{

    /**
     * Sequences start at -1 so the first claimed sequence is 0, which maps to slot 0.
     */
    private static final long INITIAL_SEQUENCE = -1;
    private final int bufferSize;
    /**
     * Holds bufferSize - 1, so "sequence & bufferMask" equals sequence modulo bufferSize; with
     * bufferSize 8, sequence 13 maps to slot 5.
     */
    private final int bufferMask;
    private final Object[] buffer;
    private final int threadPoolSize;
    private final Sequence claimSequence = new Sequence(INITIAL_SEQUENCE);
    private final Sequence cursor = new Sequence(INITIAL_SEQUENCE);
    private final Sequence[] workerSequences;
    private final FanOutWorker[] fanOutWorkers;
    private final ExceptionHandler exceptionHandler;
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    /**
     * Claim sequence seen on the previous cleanup run; written only by execute().
     */
    private long lastReset;

    /**
     * Each producer thread caches the slowest worker sequence it last saw, so it only rescans all
     * workers when a claim could overwrite a slot.
     */
    private final ThreadLocal<Sequence> minWorkerSequenceCacheThreadLocal = new ThreadLocal<Sequence>()
    {
        @Override
        protected Sequence initialValue()
        {
            return new Sequence(INITIAL_SEQUENCE);
        }
    };

    /**
     * Constructs a fan out executor
     *
     * @param bufferSize        The processing size. Number of tasks to be processed.
     * @param threadPoolSize    The size of the thread pool to execute the tasks.
     * @param taskFactory       The factory used to create the tasks.
     * @param exceptionHandler  The handler for any runtime exceptions that are thrown when processing tasks.
     */
    public FanOutExecutor(int bufferSize, int threadPoolSize, FanOutTaskFactory<T> taskFactory, ExceptionHandler exceptionHandler)
    {

        // A bufferSize of 0 also passes this check, which makes the mask -1.
        if ((bufferSize & (bufferSize - 1)) != 0)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2, bufferSize=" + bufferSize);
        }

        if(threadPoolSize < 1)
        {
            throw new IllegalArgumentException("Thread pool must be greater than 1, threadPoolSize=" + threadPoolSize);
        }

        if(null == exceptionHandler)
        {
            throw new NullPointerException("exception handler cannot be null");
        }

        this.exceptionHandler = exceptionHandler;
        this.bufferSize = bufferSize;
        this.bufferMask = bufferSize - 1;
        this.buffer = new Object[bufferSize];

        // Every slot is filled up front and the task objects are reused; callers fill the task
        // returned by getTask instead of handing in new objects.
        for (int i = 0; i < bufferSize; i++)
        {
            buffer[i] = taskFactory.newInstance();
        }

        this.workerSequences = new Sequence[threadPoolSize];

        for (int i = 0; i < threadPoolSize; i++)
        {
            workerSequences[i] = new Sequence(INITIAL_SEQUENCE);
        }

        this.threadPoolSize = threadPoolSize;
        this.fanOutWorkers = new FanOutWorker[threadPoolSize];

        for (int i = 0; i < threadPoolSize; i++)
        {
            // Every worker sees every task and takes its own share of that task's targets, chosen
            // by its index.
            FanOutWorker fanOutWorker = new FanOutWorker(threadPoolSize, i, workerSequences[i]);

            Thread workerThread = new Thread(fanOutWorker);

            workerThread.setName("fan-out-worker-"+i);
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            workerThread.setDaemon(true);

            workerThread.start();

            this.fanOutWorkers[i] = fanOutWorker;
        }


        // Cleanup only runs when the TaskCleanup property is set; then execute() runs every 2000
        // ms.
        if(null != fSystemConfiguration.getProperty("TaskCleanup"))
        {
            fThreadScheduler.getInstance().addReoccuringTask(this, 2000L);
        }


    }

    /**
     * Returns the thread pool size
     *
     * @return the number of worker threads
     */
    public int getThreadPoolSize()
    {
        return threadPoolSize;
    }
    /**
     * @return whether or not this executor has been shutdown.
     */
    public boolean isShutdown()
    {
        return isShutdown.get();
    }

    /**
     * Shutdown the executor, halting the worker threads.
     */
    public void shutdown()
    {
        if(this.isShutdown.compareAndSet(false, true))
        {
            FanOutWorker[] workers = this.fanOutWorkers;

            for(FanOutWorker worker : workers)
            {
                worker.halt();
            }
        }
    }

    /**
     * Returns the task at the given sequence.
     *
     * @param sequence the sequence of the task
     * @return the task stored at the sequence's slot
     */
    public T getTask(long sequence)
    {
        // The int cast keeps the low bits, so masking still gives the right slot once the sequence
        // passes Integer.MAX_VALUE.
        return (T)buffer[(int) sequence & bufferMask];
    }

    /**
     * Gets the next sequence to use to submit a task to the executor.
     *
     * @return the next task sequence to use to submit.
     */
    public long next()
    {
        if(isShutdown.get())
        {
            throw new RejectedExecutionException();
        }

        Sequence minWorkerSequence = this.minWorkerSequenceCacheThreadLocal.get();

        // Waits until the slot after the current claim is free, before claiming, so the claim
        // counter does not run far ahead of the workers.
        waitForCapacity(minWorkerSequence, workerSequences);

        final long nextSequence;
        // Claims are made under the same lock as cleanup, so no slot is claimed while it is reset.
        synchronized (buffer)
        {
            nextSequence = claimSequence.incrementAndGet();
        }

        // Checks again for the sequence actually claimed, because other producers may have claimed
        // in between.
        waitForSequenceAvailability(nextSequence, minWorkerSequence, workerSequences);

        return nextSequence;
    }

    /**
     * Makes the task available to the worker threads.
     *
     * @param sequence Sequence to make available. Sequence should have been retrieved from a call to #next.
     */
    public void submit(long sequence)
    {
        // Publication is strictly in order: a producer waits until every earlier sequence has been
        // submitted, so a stalled producer holds up all later ones.
        long waitForSequence = sequence - 1;

        while(waitForSequence != cursor.get())
        {
            //wait for previous sequence to complete.
            LockSupport.parkNanos(Constants.LOCK_WAIT);
        }

        // Workers read everything up to the cursor, so it only moves forward once the task at this
        // sequence has been fully written.
        this.cursor.setOrdered(sequence);
    }

    /**
     * Returns the number of unprocessed tasks.
     *
     * @return the number of claimed tasks not yet processed by all workers
     */
    public long getBacklog()
    {
        long minimum = getMinimum(this.workerSequences);

        // Counts tasks that were claimed but not yet finished by the slowest worker.
        return this.claimSequence.get() - minimum;
    }

    /**
     * Returns the current position in the ring.
     *
     * @return the last claimed sequence
     */
    public long getCurrentPosition()
    {
        return this.claimSequence.get();
    }

    private long getMinimum(final Sequence[] sequences)
    {
        // If sequences is empty the result is Long.MAX_VALUE.
        long minimum = Long.MAX_VALUE;

        for (Sequence sequence : sequences)
        {
            final long value = sequence.get();
            minimum = minimum < value ? minimum : value;
        }

        return minimum;
    }

    private void waitForCapacity(final Sequence minWorkerSequence, final Sequence[] dependentSequences)
    {
        // With bufferSize 8 and claim 9, the next claim is 10 and the wrap point is 2; slot 2
        // cannot be reused until every worker has passed sequence 2.
        long wrapPoint = (claimSequence.get() + 1) - bufferSize;
        waitIfPastWrapPoint(wrapPoint, minWorkerSequence, dependentSequences);

    }

    private void waitForSequenceAvailability(long sequence, Sequence minWorkerSequence, Sequence[] dependentSequences)
    {
        long wrapPoint = sequence - bufferSize;
        waitIfPastWrapPoint(wrapPoint, minWorkerSequence, dependentSequences);
    }

    private void waitIfPastWrapPoint(long wrapPoint, Sequence minWorkerSequence, Sequence[] dependentSequences)
    {
        // The cached minimum is checked first to avoid scanning every worker sequence on each
        // claim.
        if(wrapPoint > minWorkerSequence.get())
        {
            long minimumSequence;

            while(wrapPoint > (minimumSequence = getMinimum(dependentSequences)))
            {
                LockSupport.parkNanos(Constants.LOCK_WAIT);
            }

            // Stores the fresh minimum for this producer thread to use next time.
            minWorkerSequence.setOrdered(minimumSequence);
        }
    }

    @Override
    public long reSchedule()
    {
        return 2000;
    }

    @Override
    public void execute()
    {
        long minimum;
        synchronized (buffer)
        {
            // Cleanup only runs when no new task was claimed since the last run.
            if(lastReset == (minimum = claimSequence.get()))
            {
                long cut = fTimer.currentTimeMillis() - 2000;
                // It also requires every worker to have caught up, so no slot being reset is still
                // in use.
                if(minimum == getMinimum(workerSequences))
                {
                    for(Object r : buffer)
                    {
                        // An age of -1 means the task is skipped; any other age older than 2000
                        // ms before now causes a reset.
                        long a = ((FanOutTask)r).age();
                        if(a != -1 && a < cut)
                        {
                            ((FanOutTask)r).reset();
                        }
                    }
                }
            }
            lastReset = claimSequence.get();
        }
    }

    public long getUnprocessedPosition()
    {
        return getMinimum(workerSequences);
    }

    /**
     * The type parameter has no use in the code.
     */
    private final class FanOutWorker<UnusedByGenericsButNeededForCompile> implements Runnable
    {
        private final int poolSize;
        private final int index;
        private final Sequence workSequence;
        private volatile boolean halt = false;
        private int backoffPolicy;
        private static final int sSpin = 1;
        private static final int sYield = 2;
        private static final int sPark = 3;

        private FanOutWorker(int poolSize, int index, Sequence senseSequence)
        {
            this.poolSize = poolSize;
            this.index = index;
            this.workSequence = senseSequence;

            this.backoffPolicy = sSpin;

        }


        public void halt()
        {
            this.halt = true;
        }

        @Override
        public void run()
        {
            long localSequence;
            // Starts after the last sequence this worker finished.
            long nextSequence = workSequence.get() + 1;
            long spinCount = Constants.SPIN_COUNT;

            while(true)
            {
                // Takes every published sequence up to the cursor in one batch.
                if (nextSequence <= (localSequence = cursor.get()))
                {
                    // Having work puts the backoff back to spinning.
                    backoffPolicy = sSpin;
                    spinCount = Constants.SPIN_COUNT;

                    while (nextSequence <= localSequence)
                    {
                        final long current = nextSequence++;

                        runTask(current);
                    }

                    // Moves forward only after the whole batch, so producers cannot reuse these
                    // slots while they are still running.
                    workSequence.setOrdered(nextSequence - 1);

                }
                else
                {
                    // Halt is only checked when the worker is idle, so tasks already published are
                    // finished before the thread stops.
                    if(halt)
                    {
                        break;
                    }

                    spinCount = backOffPolicy(spinCount);
                }
            }
        }

        /**
         * After each SPIN_COUNT idle passes the worker steps up from spinning to yielding, then to
         * parking; the policy keeps growing and parking applies to anything at sPark or above.
         */
        private long backOffPolicy(long spinCount)
        {
            spinCount--;

            if(0 == spinCount)
            {
                spinCount = Constants.SPIN_COUNT;
                backoffPolicy++;
            }

            if(backoffPolicy == sYield)
            {
                Thread.yield();

            }
            else if(backoffPolicy >= sPark)
            {
                LockSupport.parkNanos(Constants.LOCK_WAIT);
            }

            return spinCount;
        }

        private void runTask(long current)
        {
            FanOutTask task = getTask(current);

            //ask the task how many fan-out targets that it has.
            int targetListSize = task.getTargetListSize();

            //divide them over the number of available workers.
            int targetsPerWorker = targetListSize / this.poolSize;

            // For example, with 3 targets and 4 workers, workers 0 to 2 each run one target and
            // worker 3 does nothing.
            if(0 == targetsPerWorker)
            {
                //There are less targets than the number of available threads. So there is only one worker to handle the target.
                if(index > (targetListSize-1))
                {
                    return;
                }

                runTaskForTarget(task, index);

            }
            else
            {
                // For example, with 10 targets and 4 workers, each worker gets 2 (workers 0 to 2
                // take 0-1, 2-3 and 4-5) and the last worker takes 6-9.
                int targetIndex = targetsPerWorker * index;

                int targetLimit = targetIndex + targetsPerWorker;

                if(index == (poolSize-1) )
                {
                    //Last thread in the pool, make sure it takes all the remainders.
                    if(targetLimit < targetListSize)
                    {
                        //there are remainders, set the limit to the max target list size;
                        targetLimit = targetListSize;
                    }
                }

                for(int i=targetIndex;i<targetLimit;i++)
                {
                    runTaskForTarget(task, i);
                }
            }
        }

        /**
         * A failing target is passed to the handler and does not stop the other targets or the
         * worker.
         */
        private void runTaskForTarget(final FanOutTask task, final int targetIndex)
        {
            try
            {
                task.run(targetIndex);
            }
            catch (Throwable t)
            {
                exceptionHandler.handle(t, task);
            }
        }
    }
}
