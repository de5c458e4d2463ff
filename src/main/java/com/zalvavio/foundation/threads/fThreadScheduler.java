/*
 * Runs one-shot tasks at given times and recurring tasks at fixed intervals. One-shot tasks sit in
 * a priority queue ordered by each task's own compare. A daemon thread waits on that queue until
 * the head is due, then polls it and calls scheduleTaskExecution. Recurring tasks are wrapped as
 * TimerTasks on a java.util.Timer and kept in a map so they can be cancelled. The scheduler
 * registers with the monitor, which checks and restarts its thread.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

public class fThreadScheduler implements fMonitorable, Runnable {
    private final PriorityQueue<fScheduledTask> myScheduledTasks;
    private boolean canRun = true;
    /**
     * Starts with 2 threads, may grow to 10, and is given to any task added without its own pool.
     */
    private fThreadPool   myWorkerPool = new  fThreadPool("Scheduler Worker Pool", 2, 10, Thread.NORM_PRIORITY);
    private Thread myThread;
    private Timer myStandardTimer;
    /**
     * Links each recurring task to its TimerTask so delReoccuringTask can cancel it.
     */
    private LinkedHashMap<fScheduledTask, TaskWrapper> myMapping = new LinkedHashMap<fScheduledTask, TaskWrapper>();

    /**
     * Created when the class loads, so the scheduler thread starts on first use of the class.
     */
    static private final fThreadScheduler  sMySinglton = new fThreadScheduler("Task - Scheduler");

    protected fThreadScheduler(String threadName) {
        super();
        myStandardTimer = VMHelper.getTimer("Standard Timer");
        myScheduledTasks = new PriorityQueue<>(11, new TaskComparator());
        myThread = VMHelper.allocateThread(this);
        myThread.setName(threadName);
        myThread.setDaemon(true);
        myThread.start();
        fMonitor.getInstance().add(this);
    }

    public boolean isPoolMember(Thread t) {
        return myWorkerPool.isPoolMember(t);
    }

    static public fThreadScheduler getInstance() {
        return (sMySinglton);
    }


    /**
     * The interval is passed as both the first delay and the period, and the task runs on the
     * timer's thread rather than the worker pool.
     */
    public synchronized void addReoccuringTask(fScheduledTask task, long intervalMillis) {
        TaskWrapper w = new TaskWrapper(task);
        myMapping.put(task, w);
        VMHelper.schedule(myStandardTimer, w, intervalMillis, intervalMillis);
    }

    public synchronized void delReoccuringTask(fScheduledTask task) {
        TaskWrapper w = myMapping.remove(task);
        if(w!=null)
            w.cancel();
    }

    /**
     * Removes a scheduled a task from the scheduler
     */
    public void delTask(fScheduledTask task) {
        synchronized (myScheduledTasks) {
            myScheduledTasks.remove(task);
        }
    }


    /**
     * Add a task to the thread scheduler to run at the given time. If the task
     * is already scheduled it is removed and scheduled again.
     */
    public void addTask(fScheduledTask task, long time) {
        if(Constants.sSchedulingDebug) {
            if (contains(task)) {
                if(task.getAddedStack()!=null)
                    task.getAddedStack().printStackTrace();
                Exception e = new Exception("Already added "+task.getName());
                e.fillInStackTrace();
                e.printStackTrace();
            }
            task.setAddedStack(new Exception("Added by "+task.getName()));
            task.getAddedStack().fillInStackTrace();
        }

        // A pool the caller has already set is kept.
        if(task.getThreadPool() ==null)
            task.setThreadPool(myWorkerPool);

        synchronized (myScheduledTasks) {
            // The task is removed before its time changes because a PriorityQueue does not reorder
            // an element whose key changes in place; this also turns a second add into a
            // reschedule, not a duplicate.
            myScheduledTasks.remove(task);
            task.setTime(time);
            task.setScheduler(this);
            myScheduledTasks.offer(task);
            // Wakes the scheduler thread so it re-reads the head; a thread waiting 60000 ms will
            // see a newly added task due in 100 ms.
            myScheduledTasks.notifyAll();

        }
    }

    /**
     * Max number of threads to do the actual work of running tasks.
     */
    public void setThreadPoolSize(int size) {
        myWorkerPool.setMaxSize(size);
    }

    /**
     * Max number of threads to do the actual work of running tasks.
     */
    public int getThreadPoolSize() {
        return myWorkerPool.getMaxThreadCount();
    }

    public void close() {
        canRun = false;
        myWorkerPool.close();
        fMonitor.getInstance().del(this);
    }

    public void run() {
        // -1 means no wait has been computed yet, so the next pass looks at the head instead of
        // waiting.
        long nextExecution = -1;

        while(canRun) {
            synchronized(myScheduledTasks) {
                if (nextExecution == -1 && myScheduledTasks.size()!=0) {
                    long t =  myScheduledTasks.peek().getTime();
                    // Example: head due at 1000 and now is 400 gives nextExecution 600; the next
                    // pass waits up to 600 ms, resets to -1, and peeks again.
                    if (t <= fTimer.getTicks()) {
                        fScheduledTask task = myScheduledTasks.poll();
                        task.scheduleTaskExecution();
                        nextExecution = -1;
                    } else {
                        nextExecution = (t - fTimer.getTicks());
                        // Turning 0 or less into -1 keeps wait(0) from being called, since wait(0)
                        // waits without limit.
                        if (nextExecution <= 0) {
                            nextExecution = -1;
                        }
                    }
                } else {
                    try {
                        // An empty queue waits with no practical limit until addTask or
                        // delTask-free notifyAll in addTask wakes it.
                        myScheduledTasks.wait(nextExecution >= 0 ? nextExecution : Long.MAX_VALUE);
                    } catch (InterruptedException e) {}
                    nextExecution = -1;
                }
            }
        }
    }

    public fScheduledTask[] listTasks() {
        fScheduledTask[] result = null;
        synchronized(myScheduledTasks) {
            result = myScheduledTasks.toArray(new fScheduledTask[myScheduledTasks.size()]);
        }
        return (result);
    }

    public int size() {
        // Read without the queue lock, so the value can be stale.
        return myScheduledTasks.size();
    }

    @Override
    public fMonitorState state() {
        if (myThread.isAlive()) {
            return fMonitorState.OK;
        } else {
            fConstants.logger.error("fThreadScheduler: The main thread for the thread scheduler has exited");
            return fMonitorState.FAIL;
        }
    }

    @Override
    public void rectify() throws Exception {
        // Only a dead thread is replaced; the new one runs the same loop over the same queue,
        // under a fixed name rather than the constructor's.
        if (!myThread.isAlive()) {
            myThread = VMHelper.allocateThread(this);
            myThread.setName("Task - Scheduler");
            myThread.setDaemon(true);
            myThread.start();
        }
    }

    public boolean contains(fScheduledTask task) {
        boolean result = false;
        synchronized (myScheduledTasks) {
            result = myScheduledTasks.contains(task);
        }
        return (result);
    }

    private class TaskWrapper extends TimerTask{
        private fScheduledTask myTask;

        TaskWrapper(fScheduledTask task){
            myTask = task;
        }

        @Override
        public void run() {
            try {
                myTask.execute();
            } catch (RuntimeException e) {
                fConstants.logger.error("fThreadScheduler: Recurring task failed: " + e);
            }
        }
    }

    private static class TaskComparator implements Comparator<fScheduledTask> {
        @Override
        public int compare(fScheduledTask o1, fScheduledTask o2) {
            // The queue head is whichever task the tasks' own compare ranks first.
            return o1.compare(o2);
        }
    }

}
