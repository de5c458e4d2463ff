package com.zalvavio.foundation.threads;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class fThreadPool implements fMonitorable {
    static private fThreadPool  sMyThreadPool = null;

    static public synchronized fThreadPool getCommonThreadPool () {
        if (sMyThreadPool == null) {
            sMyThreadPool = new fThreadPool ("CommonPool",1, 5);
        }
        return (sMyThreadPool);
    }

    public static boolean reportThreadDumpOnSlowTasks() {
        return threadDumpOnSlowTask;
    }
    public static void setThreadDumpOnSlowTask(boolean aThreadDumpOnSlowTask) {
        threadDumpOnSlowTask = aThreadDumpOnSlowTask;
    }

    /**
     * Time in milliseconds after which a task is considered to be slow moving and a warning is logged
     */
    public static long getSlowMovingTasksTimeout() {
        return slowMovingTasksTimeout;
    }
    public static void setSlowMovingTasksTimeout(long aSlowMovingTasksTimeout) {
        slowMovingTasksTimeout = aSlowMovingTasksTimeout;
    }

    public static long getThreadDumpInterval() {
        return threadDumpInterval;
    }

    public static void setThreadDumpInterval(long aThreadDumpInterval) {
        threadDumpInterval = aThreadDumpInterval;
    }


    /**
     * This is the length of time a thread can remain idle in the pool before
     * it is removed.
     */
    public static void setThreadIdleTimeout(long aIdleThreadTimeout) {
        idleThreadTimeout = aIdleThreadTimeout;
    }
    public static long getThreadIdleTimeout() {
        return idleThreadTimeout;
    }


    // Static pass-through methods

    /**
     * @see fConnectionAsyncReadHandler#getReadPool()
     */
    public static fThreadPool getReadPool() {
        return fConnectionAsyncReadHandler.getReadPool();
    }

    /**
     * @see fProcessPooledQueue#getWritePool()
     */
    public static fThreadPool getWritePool() {
        return fProcessPooledQueue.getWritePool();
    }



    final private String LOG_HEADER  ;
    final private ArrayList<WorkerThread> myThreads;

    final private fCircularQueue<fTask> myTaskQueue;
    final private String myName;
    final private int myPriority;
    private boolean reportStalledTasks;

    private long myTotalAddedTasks;
    private int myIdleThreadCount;
    private int myInitialPoolSize;
    private int myMaxPoolSize;
    private int myThreadCounter;
    private final boolean reportThreadPoolExhaustion;


    private static long idleThreadTimeout =  60_000L;
    private static long stalledTaskWarningTime =   60_000L;
    private static int pendingTaskErrorThreshold = 1000;
    private static int pendingTaskWarningThreshold = 100;
    private static long slowMovingTasksTimeout =  5_000L;
    private static boolean threadDumpOnSlowTask =  false;
    private static long threadDumpInterval =  60_000L;
    /**
     * Starts one full interval in the past, so the first dump request passes the interval check as
     * soon as the tick count is above zero. It reads threadDumpInterval as it stands when the pool
     * is built.
     */
    private final AtomicLong lastThreadDumpTime = new AtomicLong(-threadDumpInterval);
    private final  AtomicInteger slowMovingTasksSinceStart = new AtomicInteger(0);


    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private int stalledCount = 0;
    private boolean threadPoolExhausted;

    /**
     * Create a new ThreadPool
     * @param name : the name of the pool
     * @param size : the minimum number of workers in the pool
     */
    public fThreadPool (String name, int size) {
        this(name, size, size);
    }

    /**
     * Create a new ThreadPool
     * @param name : the name of the pool
     * @param size : the minimum number of workers in the pool
     * @param maxSize : the maximum number of workers in the pool
     */
    public fThreadPool (String name, int size, int maxSize) {
        this(name, size, maxSize, Thread.MIN_PRIORITY);
    }

    /**
     * Create a new ThreadPool
     * @param name : the name of the pool
     * @param size : the minimum number of workers in the pool
     * @param maxSize : the maximum number of workers in the pool
     * @param priority : the priority the worker threads will run at
     */
    public fThreadPool (String name, int size, int maxSize, int priority) {
        this(name, size, maxSize, priority, true, true);
    }

    /**
     * Create a new ThreadPool
     * @param name : the name of the pool
     * @param size : the minimum number of workers in the pool
     * @param maxSize : the maximum number of workers in the pool
     * @param priority : the priority the worker threads will run at
     * @param reportThreadPoolExhaustion : if true will log when the thread pool becomes exhausted, once the number of pending tasks in the queue exceeds the exhaustion threshold
     */
    public fThreadPool (String name, int size, int maxSize, int priority, boolean reportThreadPoolExhaustion) {
        this(name, size, maxSize, priority,reportThreadPoolExhaustion,true);
    }
    /**
     * Create a new ThreadPool
     * @param name : the name of the pool
     * @param size : the minimum number of workers in the pool
     * @param maxSize : the maximum number of workers in the pool
     * @param priority : the priority the worker threads will run at
     * @param reportStalledTasks : if true will log when a task has taken a long time to run
     */
    public fThreadPool (String name, int size, int maxSize, int priority, boolean reportThreadPoolExhaustion, boolean reportStalledTasks) {
        super();
        // The maximum is never below the requested minimum; for example, size 3 with maxSize 1
        // gives a maximum of 3.
        myMaxPoolSize = Math.max(size, maxSize);
        // At least one worker always starts, even when size is zero or negative.
        myInitialPoolSize = Math.max(1,size);
        myName = name;
        LOG_HEADER="ThreadPool: <"+myName+">";
        myPriority = priority;
        myThreads = new ArrayList<>();
        myTaskQueue = new fCircularQueue<>(1024,false,true);
        this.reportThreadPoolExhaustion = reportThreadPoolExhaustion;
        this.reportStalledTasks = reportStalledTasks;
        initialisePool();
        // Registered only after the initial workers exist, so the first state() check sees a
        // populated pool.
        fMonitor.getInstance().add(this);
    }


    public List<fTask> getActiveTasks(){
        ArrayList<fTask> result = new ArrayList<>();
        synchronized(myThreads){
            for (WorkerThread t: myThreads){
                if(t.task!=null){
                    result.add(t.task);
                }
            }
        }
        return result;
    }

    boolean isPoolMember(Thread t) {
        synchronized(myThreads) {
            for(int i=0;i!=myThreads.size();i++) {
                if(myThreads.get(i).isThread(t))
                    return true;
            }

            return false;
        }
    }

    public static long getStalledTaskWarningTime() {
        return stalledTaskWarningTime;
    }

    public static void setStalledTaskWarningTime(long aStalledTaskWarningTime) {
        stalledTaskWarningTime = aStalledTaskWarningTime;
        // Pools are collected first and rescheduled afterwards, so the monitor's own list is not
        // changed while it is being iterated. Rescheduling makes the new time take effect, because
        // monitorInterval() returns it.
        ArrayList<fThreadPool> list = new ArrayList<>(50);
        Iterator<fMonitorable> it = fMonitor.getInstance().list();
        while(it.hasNext()) {
            fMonitorable mon = it.next();
            if(mon instanceof fThreadPool)
                list.add((fThreadPool) mon);
        }
        for(fThreadPool p: list)
            fMonitor.getInstance().reSchedule(p);
    }


    public static int getPendingTaskErrorThreshold() {
        return pendingTaskErrorThreshold;
    }

    public static void setPendingTaskErrorThreshold(int pendingTaskErrorThreshold) {
        fThreadPool.pendingTaskErrorThreshold = pendingTaskErrorThreshold;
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

    /**
     * Get the maximum size of the thread pool
     */
    public int getMaxThreadCount() {
        return myMaxPoolSize;
    }

    /**
     * Get the name of the pool
     * @return the pool name
     */
    public String getName() {
        return (myName);
    }

    /**
     * Get the number of idle worker threads in the pool
     * @return the number of workers
     */
    public int getIdleCount() {
        return (myIdleThreadCount);
    }

    public int getTaskQueue() {
        int result = 0;
        synchronized (myTaskQueue) {
            result = myTaskQueue.size();
        }
        return (result);
    }

    /**
     * Close the thread pool. This will attempt to kill all worker threads.
     * NB this does not gurentee that they will die
     */
    public void close() {
        // getAndSet lets only the first caller run the shutdown; later calls do nothing.
        if (!isClosed.getAndSet(true)) {
            try {
                fMonitor.getInstance().del(this);
                synchronized (myThreads) {
                    // canRun is cleared on every worker before the queue is notified, so the woken
                    // workers leave their wait loops and exit.
                    for (WorkerThread w : myThreads) {
                        w.close();
                    }
                }
                synchronized (myTaskQueue) {
                    myTaskQueue.notifyAll();
                    // Pending tasks are discarded, not run.
                    myTaskQueue.reset();
                }
            }catch(Throwable t) {
                if (fConstants.logger.isErrorEnabled()) {
                    log(fLogLevel.ERROR,"Exception while closing the Thread pool.");
                    fConstants.logger.error(t);
                }
            }
        }
    }

    /**
     * Set the max size of the pool. Note: this is how many threads this pool is allowed to grow to.
     */
    public void setMaxSize(int size) {
        myMaxPoolSize = size;
    }


    /**
     * Set the min size of the pool. Note: this will immediately start this number of worker threads in the pool
     */
    public void setMinimumSize(int size) {
        // Raising the minimum above the maximum also raises the maximum. Lowering it stops no
        // thread here; state() later trims idle workers down to the new size.
        if (myMaxPoolSize < size) setMaxSize(size);
        myInitialPoolSize = size;
        initialisePool();
    }

    /**
     * The current size of the thread pool
     */
    public int getSize() {
        return myThreads.size();
    }

    /**
     * Add a new task to the pool
     */
    public void addTask(fTask t) {
        synchronized (myTaskQueue){
            myTaskQueue.put(t);
            // Wakes only one waiting worker, since one task needs one thread.
            myTaskQueue.notify();
            myTotalAddedTasks++;
        }
    }

    /**
     * How many tasks have been added
     */
    public long getTotalAddedTasks(){
        return myTotalAddedTasks;
    }


    @Override
    public long monitorInterval() {
        return stalledTaskWarningTime;
    }

    @Override
    public fMonitorState state() {
        boolean problemFound=false;
        synchronized (myThreads) {
            if (myThreads.size()==0) {
                log(fLogLevel.ERROR,"There are no threads in this pool");
                problemFound=true;
            }
            // Idle workers above the minimum size are retired, and trimming stops as soon as the
            // pool is back at that size.
            if (myIdleThreadCount > 0 && myThreads.size() > myInitialPoolSize) {
                Iterator<WorkerThread> it = myThreads.iterator();
                while (it.hasNext() && myThreads.size() > myInitialPoolSize) {
                    WorkerThread t = it.next();
                    if (t.closeIfIdle()) {
                        it.remove();
                    }
                }
            }
        }
        if (checkForExhaustedPool()) {
            problemFound=true;
        }
        if (checkForStalledTasks()>0) {
            problemFound=true;
        }

        if (problemFound) {
            return fMonitorState.FAIL;
        } else {
            return fMonitorState.OK;
        }
    }


    protected boolean reportThreadDump (String message) {
        long now = fTimer.getTicks();
        synchronized(lastThreadDumpTime) {
            // The check and the update hold the same lock, so concurrent callers in this pool
            // request at most one dump per interval.
            if (now - lastThreadDumpTime.get() > getThreadDumpInterval()) {
                fConstants.logger.log(LOG_HEADER+"Requesting thread dump, Reason: "+message);
                fBaseApplication.getApplication().reportThreadPoolStall(LOG_HEADER+message);
                lastThreadDumpTime.set(fTimer.getTicks());
                return true;
            } else {
                return false;
            }

        }
    }

    private void log(fLogLevel level, String message) {
        if(fConstants.logger.canLog(level))
            fConstants.logger.report(level, LOG_HEADER
                                    +message
                                    +", Num Threads "+getSize()
                                    +", Tasks "+myTaskQueue.size()
                                    +", Idle "+myIdleThreadCount);
    }

    private boolean checkForExhaustedPool() {
        boolean exhausted = false;
        if (reportThreadPoolExhaustion) {
            // The higher error threshold is tested first (default 1000, warning 100). Only the
            // error case marks the pool exhausted and asks for a thread dump; the warning case
            // only logs.
            if (myTaskQueue.size() > getPendingTaskErrorThreshold()) {
                exhausted= true;
                log(fLogLevel.ERROR,"Pending tasks are above the threshold, "+getPendingTaskErrorThreshold());
                reportThreadDump("Pending tasks are above the threshold, "+getPendingTaskErrorThreshold());
            } else if (myTaskQueue.size() > getPendingTaskWarningThreshold()) {
                log(fLogLevel.WARN,"Pending tasks are above the threshold, "+getPendingTaskWarningThreshold());
            }
        }

        this.threadPoolExhausted = exhausted;
        return exhausted;
    }

    private int checkForStalledTasks(){
        int stalledTaskCount =0;
        if (this.reportStalledTasks) {
            synchronized (myThreads) {
                long now = fTimer.getTicks();
                for (WorkerThread t : myThreads) {
                    long startTime = t.getStartTime();
                    fTask task = t.task;
                    // A start time of 0 means the worker is between tasks. fLongLivedTask
                    // instances are never reported as stalled.
                    if (startTime != 0 && ((task == null) || !(task instanceof fLongLivedTask))) { // if there is a timer on this task and we aren't ignoring stalls for long lived tasks
                        long timerDuration = now - startTime;
                        if (timerDuration > getStalledTaskWarningTime()) {
                            stalledTaskCount++;
                            if (fConstants.logger.isErrorEnabled()) {
                                log(fLogLevel.ERROR,"Stalled task found, Thread " + t.getName() + " has been active for " + timerDuration + "(ms) running task "+(task != null?task.getClass().toString():" null") );
                                // A dump is requested only when error logging is enabled.
                                reportThreadDump("Stalled task detected on this thread pool.");
                            }
                        }
                    }
                }
            }
        }
        this.stalledCount = stalledTaskCount;
        return stalledTaskCount;
    }

    @Override
    public void rectify() throws Exception
    {
        synchronized(myThreads){
            long now = fTimer.getTicks();
            Iterator<WorkerThread> it = myThreads.iterator();
            boolean rebuild=false;
            while(it.hasNext()){
                WorkerThread t = it.next();
                // Idle workers have a start time of 0, so they always pass this test. Busy ones
                // pass only after running one task longer than the idle timeout.
                if (now - t.getStartTime() > getThreadIdleTimeout()) {
                    if (!t.isAlive()) {
                        log(fLogLevel.ERROR,"Thread has died will restart now, task " +(t.task!= null?t.task.getClass():null) + " Thread Name " + t.getName());
                        rebuild = true;
                        it.remove();
                    }
                }
            }
            if (rebuild) {
                // Refills only up to the minimum size, replacing the dead workers that were
                // removed.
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
        myThreads.add(new WorkerThread(myName,myThreadCounter++,myPriority));
    }

    class WorkerThread extends fThread {
        volatile boolean canRun = true;
        fTask task = null;
        long lastRun=0;
        long startTime=0;

        WorkerThread(String name, int id, int priority) {
            super();
            // Daemon workers do not keep the JVM alive after the application's other threads end.
            setDaemon(true);
            setPriority(priority);
            // The counter only grows, so names such as "CommonPool:0" stay unique within a pool
            // even after workers are removed.
            setName(name+":"+id);
            start();
        }
        public void close() {
            canRun=false;
            Thread t = getNative();
            if (t!=null) {
                // The interrupt wakes the worker if it is blocked in wait(), so it can see canRun
                // is false.
                t.interrupt();
            }
        }

        long getLastRun() { return lastRun; }

        long getStartTime() { return startTime; }

        boolean closeIfIdle() {
            // Holds the queue lock that runLoop uses to take and clear tasks, so a worker cannot
            // be picked as idle just as it takes a task.
            synchronized (myTaskQueue) {
                // lastRun starts at 0, so a worker that has never run a task counts as idle once
                // the tick count exceeds the timeout.
                if ((task == null && fTimer.getTicks() - getLastRun() > fThreadPool.getThreadIdleTimeout())|| !isAlive()) {
                    close();
                    return true;
                } else {
                    return false;
                }
            }
        }
        private void runLoop() {
            while (canRun){
                synchronized (myTaskQueue) {
                    // The idle count covers the whole time the worker waits for work, and it is
                    // decremented on every exit path below.
                    myIdleThreadCount++;
                    //To guard against spurious wake ups we check again
                    while (canRun && myTaskQueue.size()==0) {
                        try {
                            myTaskQueue.wait();
                            if (Thread.currentThread().isInterrupted()) {
                                // allow another thread to take over
                                myTaskQueue.notify();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!canRun) {
                        myIdleThreadCount--;
                        return;
                    }
                    if (myTaskQueue.size() != 0 && canRun) {
                        task = myTaskQueue.get();
                    }
                    myIdleThreadCount--;
                }


                // If taking this task left no idle worker, another is added, up to the maximum.
                // The count is checked again under the thread-list lock before adding.
                if(myIdleThreadCount==0){
                    //Create new thread if needed
                    synchronized (myThreads) {
                        if (canRun && myIdleThreadCount==0 && myThreads.size() < myMaxPoolSize) {
                            addWorkerThread();
                        }
                    }
                }

                if (task != null) {
                    // startTime stays set until the task finishes; checkForStalledTasks uses it to
                    // find long-running work.
                    startTime =  fTimer.getTicks() ;
                    executeTask(task);

                    // Runs before startTime and task are cleared, because it reads both.
                    checkSlowMovingTask();

                    synchronized (myTaskQueue) {
                        lastRun=fTimer.getTicks();
                        // startTime and task are cleared under the queue lock, matching how
                        // closeIfIdle reads them.
                        startTime = 0;
                        task=null;
                    }
                }

            }
        }

        /**
         * if the task has executed for a long time then write a log message and potentially do a thread dump too.
         * @return true if the task was slow moving.
         */
        private boolean checkSlowMovingTask() {
            if (task != null && !(task instanceof fLongLivedTask) ) {
                long taskStartTime = getStartTime() ;
                long timerDuration = fTimer.getTicks() - taskStartTime ;
                // Default limit is 5000 ms. The counter counts every slow task, even when warnings
                // are not logged.
                if (timerDuration > getSlowMovingTasksTimeout() ) {
                    slowMovingTasksSinceStart.incrementAndGet();
                    if (fConstants.logger.isWarningEnabled()) {
                        log(fLogLevel.WARN," Slow moving task detected. "+super.getName()+" has been active for over " + timerDuration + "(ms) running task "+task.getClass().toString());
                        // Dumps only when warnings are enabled and the static flag is set;
                        // reportThreadDump still limits them to one per interval.
                        if(reportThreadDumpOnSlowTasks()) {
                            reportThreadDump("Slow moving task detected on this thread pool.");
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        private void executeTask(fTask task) {
            try {
                task.execute();
            } catch (OutOfMemoryError e) {
                // Memory errors go to the application and memory manager instead of the normal
                // error log.
                fBaseApplication.getApplication().memoryError("OutOfMemoryException in "+super.getName()+" task " + task.getClass().toString());
                fMemoryManager.getInstance().handleOutOfMemoryException(e);
            }catch(Throwable t) {
                log(fLogLevel.ERROR,"Task exception below : "+super.getName()+" task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
            // reQueue() is asked even when execute() threw; a requeued task goes to the back of
            // this pool's queue.
            try {
                if (task.reQueue()) {
                    addTask(task);
                }
            }catch(Throwable t) {
                log(fLogLevel.ERROR,"Task exception below : "+super.getName()+" task " + task.getClass().toString());
                fConstants.logger.error(t);
            }
        }

        public void run() {
            try {
                runLoop();
            }catch(Throwable t) {
                log(fLogLevel.ERROR,"Task's runLoop exception below : "+super.getName()+" task " + (task != null?task.getClass().toString():" null"));
                fConstants.logger.error(t);
            }
        }
    }

    public boolean contains(fTask task) {
        boolean result = false;
        synchronized (myTaskQueue) {
            result = myTaskQueue.contains(task);
        }
        return (result);
    }

    public int getStalledCount() {
        return stalledCount;
    }

    public int getSlowMovingTasksSinceStart() {
        return slowMovingTasksSinceStart.get();
    }

    public boolean isThreadPoolExhausted(){
        return threadPoolExhausted;
    }

}
