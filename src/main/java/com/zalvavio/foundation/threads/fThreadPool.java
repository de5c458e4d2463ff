package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.EnvironmentProperties;
import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pool of worker threads fed from one circular task queue. It grows by one thread when no worker
 * is idle, up to the maximum. state() trims idle threads back down to the initial size.
 */
public class fThreadPool implements fMonitorable {

    /**
     * System property to define the maximum size of the shared thread pool. Default value is 5, if
     * invalid values are set count will be reverted to default.
     */
    public static final String SHARED_THREAD_POOL_MAX_SIZE_SYS_PROP = "com.zallador.um.client.SharedThreadPoolMaxSize";

    /** Default value for maximum size of shared thread pool. Set to {@value} */
    public static final int DEFAULT_SHARED_THREAD_POOL_MAX_SIZE = 5;

    /**
     * Configured maximum size of the shared thread pool. Can be configured via the system property
     * "com.zallador.um.client.SharedThreadPoolMaxSize". If not configured default value is 5.
     */
    private static final int sharedThreadPoolMaxSize = loadThreadPoolMaxSize(SHARED_THREAD_POOL_MAX_SIZE_SYS_PROP,
            DEFAULT_SHARED_THREAD_POOL_MAX_SIZE);

    static {
        // Static initialisers run in textual order, so sharedThreadPoolMaxSize is already loaded
        // here. The timeouts and thresholds are set by the static block at the end of the class.
        fConstants.logger.info("Configuring shared thread pool with maximum size of " + sharedThreadPoolMaxSize + " threads.");
    }

    /**
     * Created lazily under the class lock by getCommonThreadPool.
     */
    private static fThreadPool sMyThreadPool = null;

    private final String LOG_HEADER;

    private final ArrayList<WorkerThread> myThreads;
    private final fCircularQueue<fTask> myTaskQueue;
    private final String myName;
    private final int myPriority;
    private boolean reportStalledTasks;
    private long myTotalAddedTasks;
    /**
     * Changed only while holding myTaskQueue; other reads are unlocked and approximate.
     */
    private int myIdleThreadCount;
    private int myInitialPoolSize;
    private int myMaxPoolSize;
    private int myThreadCounter;
    private final boolean reportThreadPoolExhaustion;
    private static long idleThreadTimeout;
    private static long stalledTaskWarningTime;
    private static int pendingTaskErrorThreshold;
    private static int pendingTaskWarningThreshold;
    private static long slowMovingTasksTimeout;
    private static boolean threadDumpOnSlowTask;
    private static long threadDumpInterval;
    private static final AtomicLong lastThreadDumpTime;
    private static final Object threadDumpLock;

    private final AtomicInteger slowMovingTasksSinceStart = new AtomicInteger(0);

    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    private int stalledCount;
    private boolean threadPoolExhausted;

    public static synchronized fThreadPool getCommonThreadPool() {
        if (sMyThreadPool == null) {
            // Starts with one thread and grows up to the configured shared maximum.
            sMyThreadPool = new fThreadPool("CommonPool", 1, sharedThreadPoolMaxSize);
        }
        return sMyThreadPool;
    }

    /**
     * This returns the state of the thread dump on slow task 
     */
    public static boolean reportThreadDumpOnSlowTasks() {
        return threadDumpOnSlowTask;
    }

    /**
     * Setting this to true will cause Thread dump to be called on slow moving tasks. 
     * @param threadDumpOnSlowTask
     */
    public static void setThreadDumpOnSlowTask(boolean threadDumpOnSlowTask) {
        fThreadPool.threadDumpOnSlowTask = threadDumpOnSlowTask;
    }

    /**
     * The timout period to use for slow moving tasks. 
     */
    public static long getSlowMovingTasksTimeout() {
        return slowMovingTasksTimeout;
    }

    /**
     * Set the time a task should take to be classed as having gone slow
     * @param slowMovingTasksTimeout
     */
    public static void setSlowMovingTasksTimeout(long slowMovingTasksTimeout) {
        fThreadPool.slowMovingTasksTimeout = slowMovingTasksTimeout;
    }

    /**
     * @return the minimum interval between thread dumps
     */
    public static long getThreadDumpInterval() {
        return threadDumpInterval;
    }

    /**
     * Sets the interval at which thread dumps can happen. This can be a performance issue depending on the number of threads.
     * It defaults to 60 seconds 
     * @param threadDumpInterval the setThreadDumpInterval to set
     */
    public static void setThreadDumpInterval(long threadDumpInterval) {
        fThreadPool.threadDumpInterval = threadDumpInterval;
    }

    public static void setThreadIdleTimeout(long time) {
        idleThreadTimeout = time;
    }

    public static long getThreadIdleTimeout() {
        return idleThreadTimeout;
    }

    public static fThreadPool getReadPool() {
        return fConnectionAsyncReadHandler.getReadPool();
    }

    public static fThreadPool getWritePool() {
        return fProcessPooledQueue.getWritePool();
    }

    public fThreadPool(String name, int inSize) {
        this(name, inSize, inSize);
    }

    public fThreadPool(String name, int inInitialSize, int inMaxSize) {
        this(name, inInitialSize, inMaxSize, 1);
    }

    public fThreadPool(String name, int inInitialSize, int inMaxSize, int priority) {
        this(name, inInitialSize, inMaxSize, priority, true);
    }

    public fThreadPool(String name, int inInitialSize, int inMaxSize, int priority, boolean reportThreadPoolExhaustion) {
        this(name, inInitialSize, inMaxSize, priority, reportThreadPoolExhaustion, true);
    }

    public fThreadPool(String name, int inInitialSize, int inMaxSize, int priority, boolean reportThreadPoolExhaustion,
            boolean reportStalledTasks) {
        super();
        // The maximum is never below the requested initial size: (5, 2) gives initial 5 and
        // maximum 5. The initial size is then raised to at least 1.
        this.myMaxPoolSize = Math.max(inInitialSize, inMaxSize);
        this.myInitialPoolSize = Math.max(1, inInitialSize);
        myName = name;
        LOG_HEADER = "ThreadPool: <" + myName + "> ";
        myPriority = priority;
        myThreads = new ArrayList<WorkerThread>();
        myTaskQueue = new fCircularQueue<fTask>(1024, false, true);
        this.reportThreadPoolExhaustion = reportThreadPoolExhaustion;
        this.reportStalledTasks = reportStalledTasks;
        // Worker threads start here, before the pool is registered with the monitor.
        initialisePool();
        fMonitor.getInstance().add(this);
    }

    /**
     * A snapshot; tasks may finish or change once the lock is released.
     */
    public List<fTask> getActiveTasks() {
        ArrayList<fTask> tasks = new ArrayList<fTask>();
        synchronized (myThreads) {
            for (WorkerThread li : myThreads) {
                if (li.task != null) {
                    tasks.add(li.task);
                }
            }
        }
        return tasks;
    }

    boolean isPoolMember(Thread aThread) {
        synchronized (myThreads) {
            int x = 0;
            while (x != myThreads.size()) {
                if (myThreads.get(x).isThread(aThread)) {
                    return true;
                }
                x++;
            }
        }
        return false;
    }

    public static long getStalledTaskWarningTime() {
        return stalledTaskWarningTime;
    }

    /**
     * Pools are collected first and rescheduled after the iteration ends, so reSchedule is never
     * called while the monitor's list is being walked. Rescheduling is needed because
     * monitorInterval returns this value.
     */
    public static void setStalledTaskWarningTime(long stalledTaskWarningTime) {
        fThreadPool.stalledTaskWarningTime = stalledTaskWarningTime;
        ArrayList<fThreadPool> tmp = new ArrayList<fThreadPool>(50);
        Iterator<fMonitorable> el = fMonitor.getInstance().list();
        while (el.hasNext()) {
            fMonitorable next = el.next();
            if (next instanceof fThreadPool) {
                tmp.add((fThreadPool) next);
            }
        }
        for (fThreadPool t : tmp) {
            fMonitor.getInstance().reSchedule(t);
        }
    }

    public static int getPendingTaskErrorThreshold() {
        return pendingTaskErrorThreshold;
    }

    public static void setPendingTaskErrorThreshold(int pendingTaskErrorSize) {
        fThreadPool.pendingTaskErrorThreshold = pendingTaskErrorSize;
    }

    public static int getPendingTaskWarningThreshold() {
        return pendingTaskWarningThreshold;
    }

    public static void setPendingTaskWarningThreshold(int pendingTaskWarningThreshold) {
        fThreadPool.pendingTaskWarningThreshold = pendingTaskWarningThreshold;
    }

    public void setReportStalledTasks(boolean reportStalledTasks) {
        this.reportStalledTasks = reportStalledTasks;
    }

    public int getMaxThreadCount() {
        return myMaxPoolSize;
    }

    public String getName() {
        return myName;
    }

    public int getIdleCount() {
        return myIdleThreadCount;
    }

    public int getTaskQueue() {
        synchronized (myTaskQueue) {
            return myTaskQueue.size();
        }
    }

    /**
     * Only the first call acts. Workers are flagged and interrupted but not joined, so a running
     * task finishes. notifyAll wakes waiting workers so they see canRun false, and reset drops
     * pending tasks. Closed workers stay in myThreads.
     */
    public void close() {
        if (!isClosed.getAndSet(true)) {
            try {
                fMonitor.getInstance().del(this);
                WorkerThread lWorker = null;
                Iterator<WorkerThread> el = null;
                synchronized (myThreads) {
                    try {
                        el = myThreads.iterator();
                        while (el.hasNext()) {
                            lWorker = el.next();
                            lWorker.close();
                        }
                    } finally {
                        el = null;
                    }
                }
                synchronized (myTaskQueue) {
                    myTaskQueue.notifyAll();
                    myTaskQueue.reset();
                }
            } catch (Throwable t) {
                if (fConstants.logger.isErrorEnabled()) {
                    log(fLogLevel.ERROR, "Exception while closing the Thread pool.");
                    fConstants.logger.error(t);
                }
            }
        }
    }

    /**
     * Existing threads are not stopped; the new limit applies when a worker next tries to grow the
     * pool.
     */
    public void setMaxSize(int inMaxSize) {
        this.myMaxPoolSize = inMaxSize;
    }

    /**
     * Raises the maximum when needed and starts threads at once. A lower value removes nothing
     * here; state() later trims idle threads down to it.
     */
    public void setMinimumSize(int inInitialSize) {
        if (myMaxPoolSize < inInitialSize) {
            setMaxSize(inInitialSize);
        }
        this.myInitialPoolSize = inInitialSize;
        initialisePool();
    }

    public int getSize() {
        return myThreads.size();
    }

    /**
     * Each added task wakes one waiting worker.
     */
    public void addTask(fTask newTask) {
        synchronized (myTaskQueue) {
            myTaskQueue.put(newTask);
            myTaskQueue.notify();
            myTotalAddedTasks++;
        }
    }

    public long getTotalAddedTasks() {
        return myTotalAddedTasks;
    }

    @Override
    public long monitorInterval() {
        // The stalled task warning time doubles as this pool's monitor interval.
        return stalledTaskWarningTime;
    }

    /**
     * Lock order is myThreads then myTaskQueue, since closeIfIdle takes the queue lock inside this
     * block. No path takes myThreads while holding myTaskQueue, and that must stay so to avoid
     * deadlock. Idle threads are trimmed only down to the initial size: with initial 2 and 5
     * threads of which 4 are idle, at most 3 are closed.
     */
    @Override
    public fMonitorState state() {
        boolean lFailed = false;

        synchronized (myThreads) {
            if (myThreads.size() == 0) {
                log(fLogLevel.ERROR, "There are no threads in this pool");
                lFailed = true;
            }
            if (myIdleThreadCount > 0 && myThreads.size() > myInitialPoolSize) {
                WorkerThread self;
                Iterator<WorkerThread> i = myThreads.iterator();
                while (i.hasNext() && myThreads.size() > myInitialPoolSize) {
                    self = i.next();
                    if (self.closeIfIdle()) {
                        i.remove();
                    }
                }
            }
        }
        if (checkForExhaustedPool()) {
            lFailed = true;
        }
        if (checkForStalledTasks() > 0) {
            lFailed = true;
        }

        if (lFailed) {
            return fMonitorState.FAIL;
        }
        return fMonitorState.OK;
    }

    /**
     * Reports a thread pool stall to the application so it can produce a thread dump.
     * <P>At most one report is produced per thread dump interval; returns true
     * if a report was produced by this call.
     */
    protected boolean reportThreadDump(String message) {
        // Double-checked under threadDumpLock so concurrent callers produce one report per
        // interval. With interval 60000 and the last report at tick 100000, a call at 150000
        // returns false and one at 160001 reports. The interval is read on every call, so
        // setThreadDumpInterval applies at once.
        long now = fTimer.getTicks();
        if ((now - lastThreadDumpTime.get()) > getThreadDumpInterval()) {
            synchronized (threadDumpLock) {
                if ((now - lastThreadDumpTime.get()) > getThreadDumpInterval()) {
                    lastThreadDumpTime.set(fTimer.getTicks());
                    fConstants.logger.log("Producing thread dump. Reason : " + message);
                    fBaseApplication.getApplication().reportThreadPoolStall(message);
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Counters are read without locks, so the figures are approximate.
     */
    private void log(fLogLevel level, String message) {
        if (fConstants.logger.canLog(level)) {
            StringBuilder sb = new StringBuilder();
            sb.append(LOG_HEADER);
            sb.append(message);
            sb.append(", Idle Threads ");
            sb.append(this.myIdleThreadCount);
            sb.append(", Allocated Threads ");
            sb.append(this.getSize());
            sb.append(", Queued Tasks ");
            sb.append(this.myTaskQueue.size());
            sb.append(", Task Executed ");
            sb.append(this.myTotalAddedTasks);
            fConstants.logger.report(level, sb.toString());
        }
    }

    private boolean checkForExhaustedPool() {
        boolean failed = false;
        if (reportThreadPoolExhaustion) {
            // The error threshold is tested first, so each check logs at most one message, and the
            // warning only appears if its threshold is lower. With the defaults, 500 pending tasks
            // warn and 1001 fail. When reportThreadPoolExhaustion is false the pool never counts
            // as exhausted.
            if (myTaskQueue.size() > getPendingTaskErrorThreshold()) {
                failed = true;
                log(fLogLevel.ERROR, "Pending tasks are above the threshold " + getPendingTaskErrorThreshold() + " pending tasks "
                        + myTaskQueue.size());
                reportThreadDump("Pending tasks are above the threshold: " + getPendingTaskErrorThreshold() + " pending tasks: "
                        + myTaskQueue.size());
            } else if (myTaskQueue.size() > getPendingTaskWarningThreshold()) {
                log(fLogLevel.WARN, "Pending tasks are above the threshold, " + getPendingTaskWarningThreshold() + " pending tasks: "
                        + myTaskQueue.size());
            }
        }
        threadPoolExhausted = failed;
        return failed;
    }

    /**
     * A start time of 0 means the worker is idle, and fLongLivedTask runs are skipped. The task
     * field is read without myTaskQueue, so a busy worker whose task reads null is still counted.
     */
    private int checkForStalledTasks() {
        int stalledTasks = 0;
        if (reportStalledTasks) {
            boolean isErrorEnabled = fConstants.logger.isErrorEnabled();
            synchronized (myThreads) {
                long now = fTimer.getTicks();
                for (WorkerThread li : myThreads) {
                    // need to make sure we have a valid start time
                    long startTime = li.getStartTime();
                    fTask task = li.task;
                    // long lived tasks are not applicable for this
                    if (startTime != 0L && (task == null || !(task instanceof fLongLivedTask))) {
                        long lifeOfTask = now - startTime;

                        if (lifeOfTask > getStalledTaskWarningTime()) {
                            stalledTasks++;
                            if (isErrorEnabled) {
                                log(fLogLevel.ERROR,
                                        "Stalled task found, Thread " + li.getName() + " has been active for " + lifeOfTask
                                                + "(ms) running task " + (task != null ? task.getClass().toString() : " null"));
                            }
                        }
                    }
                }
            }
            // One thread dump request per check, however many tasks stalled; reportThreadDump
            // throttles it further.
            if (stalledTasks > 0) {
                reportThreadDump("Stalled task detected on thread pool: " + this.myName);
            }
        }
        stalledCount = stalledTasks;
        return stalledTasks;
    }

    /**
     * Only threads that are dead and whose start time is older than the idle timeout are dropped;
     * an idle worker has start time 0, so any dead idle worker qualifies. Refill goes only up to
     * the initial size: with initial 2, five threads and two dead, three remain and none are
     * added.
     */
    @Override
    public void rectify() throws Exception {
        synchronized (myThreads) {
            long now = fTimer.getTicks();
            boolean recreate = false;

            WorkerThread rm;
            Iterator<WorkerThread> el = myThreads.iterator();
            while (el.hasNext()) {
                rm = el.next();

                if (((now - rm.getStartTime()) > getThreadIdleTimeout() && (!rm.isAlive()))) {
                    log(fLogLevel.ERROR, "Thread has died will restart now, task " + (rm.task != null ? rm.task.getClass() : null)
                            + " Thread Name " + rm.getName());

                    recreate = true;
                    el.remove();
                }
            }
            // Replace the threads that have died
            if (recreate) {
                initialisePool();
            }
        }
    }

    private void initialisePool() {
        synchronized (myThreads) {
            while (myThreads.size() < myInitialPoolSize) {
                addWorkerThread();
            }
        }
    }

    private void addWorkerThread() {
        // Called only with myThreads held, which guards myThreadCounter. Indices are never reused,
        // giving names like "CommonPool:0", "CommonPool:1". WorkerThread's constructor calls
        // start().
        final WorkerThread workerThread = new WorkerThread(myName, myThreadCounter++, myPriority);
        myThreads.add(workerThread);
    }

    public boolean contains(fTask inTask) {
        synchronized (myTaskQueue) {
            return myTaskQueue.contains(inTask);
        }
    }

    public int getStalledCount() {
        return stalledCount;
    }

    public int getSlowMovingTasksSinceStart() {
        return slowMovingTasksSinceStart.get();
    }

    public boolean isThreadPoolExhausted() {
        return threadPoolExhausted;
    }

    class WorkerThread extends fThread {

        /**
         * volatile so a close() from another thread stops the loop.
         */
        volatile boolean canRun;

        fTask task;

        private long lastRun;

        private AtomicLong startTime;

        WorkerThread(String name, int index, int pri) {
            canRun = true;
            task = null;
            lastRun = 0;
            startTime = new AtomicLong(0);
            setDaemon(true);
            setPriority(pri);
            setName(name + ":" + index);
            start();
        }

        public void close() {
            canRun = false;
            Thread t = getNative();
            if (t != null) {
                t.interrupt();
            }
        }

        long getLastRun() {
            return lastRun;
        }

        long getStartTime() {
            return startTime.get();
        }

        /**
         * Holds myTaskQueue so a worker cannot take a task between the null check and close(),
         * since tasks are assigned under the same lock. A dead thread also returns true so the
         * caller drops it from the list. A worker that has never run a task has lastRun 0, so it
         * counts as idle once the tick count passes the timeout.
         */
        boolean closeIfIdle() {
            synchronized (myTaskQueue) {
                if ((task == null && fTimer.getTicks() - getLastRun() > fThreadPool.getThreadIdleTimeout())
                        || !this.isAlive()) {
                    close();
                    return true;
                }
            }
            return false;
        }

        private void runLoop() {
            while (canRun) {
                synchronized (myTaskQueue) {
                    // Counted idle while holding or waiting on the queue lock; every exit path
                    // below decrements it.
                    myIdleThreadCount++;
                    while (canRun && myTaskQueue.size() == 0) {
                        try {
                            myTaskQueue.wait();
                            // wait() ended normally, so the interrupt came after a notify was
                            // consumed; the notify is passed on so another waiting worker can take
                            // the queued task.
                            if (Thread.currentThread().isInterrupted()) {
                                myTaskQueue.notify(); // we need to notify someone
                            }
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                    }

                    // Leaves even if tasks remain queued.
                    if (!canRun) {
                        myIdleThreadCount--;
                        return;
                    }

                    if (myTaskQueue.size() != 0 && canRun) {
                        task = myTaskQueue.get();
                    }

                    myIdleThreadCount--;
                }

                // Check if we need to create more threads
                // Need to be careful here in case we see a temporary peak on the task count
                // Which may not necessarily mean that we need more threads.
                // Scale up in a measured way
                // Every time a thread sees a task in the queue it starts its task and
                // checks to see if it needs to start another thread.
                // There is no point in incrementing the pool size if another thread
                // is sitting idle waiting for work.
                // If all threads are busy then we increase the pool size by 1 each time
                // a thread cycles round and gets another task as all other threads will
                // be busy as long as the task queue is >0.
                // if there are no threads available and we are allowed to create a new
                // thread the thread will not be available to take the task it runs
                // until AFTER it has created the extra thread so we have to wait a
                // little longer to deliver our task (but at least we don't have the
                // overhead of scanning each time we get a task to check for idle
                // threads)

                if (myIdleThreadCount == 0) {
                    // Rechecked under myThreads; the earlier read is unlocked and only a hint. The
                    // size check under the lock keeps the pool at or below myMaxPoolSize.
                    synchronized (myThreads) {
                        if (canRun && myIdleThreadCount == 0 && myThreads.size() < myMaxPoolSize) {
                            addWorkerThread();
                        }
                    }
                }

                // Now we have a valid task run it
                if (task != null) {
                    // startTime is non-zero only while a task runs; checkForStalledTasks reads it
                    // from another thread and treats 0 as idle.
                    startTime.getAndSet(fTimer.getTicks());
                    executeTask(task);

                    // Must run before startTime is reset below, because it measures run time from
                    // it.
                    checkSlowMovingTask();
                    startTime.getAndSet(0);
                    // Cleared under myTaskQueue so closeIfIdle sees task and lastRun change
                    // together.
                    synchronized (myTaskQueue) {
                        lastRun = fTimer.getTicks();
                        task = null; // mark the task as finished
                    }
                }
            }
        }

        /**
         * Run time is measured after the task finished, so only completed tasks count. The counter
         * grows even when warnings are off; a thread dump is requested only when warning logging
         * is on and threadDumpOnSlowTask is set.
         */
        private boolean checkSlowMovingTask() {
            if (task != null && !(task instanceof fLongLivedTask)) {
                long timeTaskStarted = getStartTime();
                long runTime = fTimer.getTicks() - timeTaskStarted;
                if (runTime > fThreadPool.getSlowMovingTasksTimeout()) {
                    slowMovingTasksSinceStart.incrementAndGet();
                    if (fConstants.logger.isWarningEnabled()) {
                        log(fLogLevel.WARN, " Slow moving task detected. " + super.getName() + " has been active for over "
                                + runTime + "(ms) running task " + task.getClass().toString());
                        if (reportThreadDumpOnSlowTasks()) {
                            reportThreadDump("Slow moving task detected on thread pool: " + myName);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        private void executeTask(fTask inTask) {

            try {
                // An OutOfMemoryError goes to the application and the memory manager; any other
                // throwable is logged and the worker keeps running. reQueue is asked even when
                // execute threw.
                inTask.execute();
            } catch (OutOfMemoryError ome) {
                // report to the application and let the memory manager handle it
                fBaseApplication.getApplication().memoryError("OutOfMemoryException in " + super.getName() + " task "
                        + inTask.getClass().toString());
                fMemoryManager.getInstance().handleOutOfMemoryException(ome);
            } catch (Throwable throwable) {
                log(fLogLevel.ERROR, "Task exception below : " + super.getName() + " task " + inTask.getClass().toString());
                fConstants.logger.error(throwable);
            }

            try {
                // Check if we need to requeue and do it
                if (inTask.reQueue()) {
                    // A requeued task goes to the back of the queue and counts again in
                    // myTotalAddedTasks.
                    addTask(inTask);
                }
            } catch (Throwable t) {
                log(fLogLevel.ERROR, "Task exception below : " + super.getName() + " task " + inTask.getClass().toString());
                fConstants.logger.error(t);
            }
        }

        @Override
        public void run() {
            try {
                runLoop();
            } catch (Throwable t) {
                log(fLogLevel.ERROR, "Task's runLoop exception below : " + super.getName() + " task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
        }
    }

    /**
     * Returns the parsed value only when it is a positive integer: "8" gives 8, while "0", "-3" or
     * "abc" log a warning and give the default.
     */
    private static int loadThreadPoolMaxSize(String sysProp, int defaultValue) {
        String sizeStr = fSystemConfiguration.getProperty(sysProp);

        // return default if no value set
        if (sizeStr == null) {
            return defaultValue;
        }

        try {
            // NFE thrown if not a valid int
            int size = Integer.parseInt(sizeStr);
            if (size > 0) {
                return size;
            } else {
                fConstants.logger
                        .warn("Invalid '" + sysProp + "' property value: " + sizeStr + ", using default: " + defaultValue);
            }
        } catch (NumberFormatException e) {
            fConstants.logger.warn("Invalid '" + sysProp + "' property value: " + sizeStr + ", using default: " + defaultValue);
        }
        return defaultValue;
    }

    static {
        // Read once at class load; the static setters override them afterwards.
        idleThreadTimeout = fSystemConfiguration.getLong("com.zallador.um.client.IdleThreadTimeout", EnvironmentProperties.DEFAULT_IDLE_THREAD_TIMEOUT);
        stalledTaskWarningTime = fSystemConfiguration.getLong("com.zallador.um.client.StalledTaskWarningTime", EnvironmentProperties.DEFAULT_STALLED_TASK_WARNING_TIME);
        pendingTaskErrorThreshold = fSystemConfiguration.getInt("com.zallador.um.client.PendingTaskErrorThreshold", EnvironmentProperties.DEFAULT_PENDING_TASK_ERROR_THRESHOLD);
        //pendingTaskWarningThreshold needs to be lower than errorThreshold
        pendingTaskWarningThreshold = fSystemConfiguration.getInt("com.zallador.um.client.PendingTaskWarningThreshold", EnvironmentProperties.DEFAULT_PENDING_TASK_WARNING_THRESHOLD);
        slowMovingTasksTimeout = fSystemConfiguration.getLong("com.zallador.um.client.SlowMovingTasksTimeout", EnvironmentProperties.DEFAULT_SLOW_MOVING_TASKS_TIMEOUT);
        threadDumpOnSlowTask = false;
        threadDumpInterval = 60000;
        // Needs to be different to start for the first one to kick off quickly
        lastThreadDumpTime = new AtomicLong(-threadDumpInterval);
        threadDumpLock = new Object();
    }

}
