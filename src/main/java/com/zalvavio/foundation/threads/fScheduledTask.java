package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.fConstants;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for tasks used by the fThreadScheduler
 * 
 */
public abstract class fScheduledTask implements fTask, SortedObject
{
    /**
     * Returned by reSchedule to drop the task instead of adding it back to the scheduler.
     */
    protected static final int DO_NOT_RESCHEDULE = -1;
    private static final AtomicInteger sUniqueID = new AtomicInteger(0);
    private final int myUniqueId;
    private long myScheduledTime;
    private fThreadScheduler myScheduler;
    private fThreadPool myThreadPool;
    private Exception addedStack;

    /**
     * Default Constructor
     */
    public fScheduledTask()
    {
        this(null);
    }

    public fScheduledTask(fThreadPool aPool)
    {
        super();
        // The id breaks ties between tasks due at the same tick, giving a stable order.
        myUniqueId = sUniqueID.getAndIncrement();
        myThreadPool = aPool;
        myScheduledTime = fTimer.getTicks();
    }

    public long getTime()
    {
        return myScheduledTime;
    }

    fThreadPool getThreadPool()
    {
        return myThreadPool;
    }

    void setThreadPool(fThreadPool aPool)
    {
        myThreadPool = aPool;
    }

    void scheduleTaskExecution() {
        myThreadPool.addTask(this);
    }

    void setTime(long aSec) {
        try {
            // addExact turns overflow into an ArithmeticException so a huge delay saturates at
            // Long.MAX_VALUE instead of wrapping negative.
            myScheduledTime = Math.addExact(aSec, fTimer.getTicks());
        } catch (ArithmeticException mathExceptionException) {
            fConstants.logger.warn("myScheduledTime: "+myScheduledTime+" is overflows a long. Setting it to long Max");
            myScheduledTime = Long.MAX_VALUE;
        }
    }

    /**
     * Method to reschedule a task. If returns -1 task is not rescheduled. If > 0 task is rescheduled for returned value once again.
     * 
     * @return
     *         the delay to reschedule the task with, or -1 to not reschedule it
     */
    public abstract long reSchedule();
    

    public String getName()
    {
        return this.getClass().getName();
    }
    
    /**
     * Method to reschedule the task with the scheduler if required
     * 
     * @return false, the task is never requeued on the thread pool
     */
    public boolean reQueue()
    {
        // A task goes back to the scheduler, not the pool, so this always returns false.
        long reSchedule = reSchedule();
        if (reSchedule != DO_NOT_RESCHEDULE)
        {
            // Requires setScheduler to have been called before the first reschedule.
            myScheduler.addTask(this, reSchedule);
        }
        return false;
    }

    /**
     * @return the myUniqueId
     */
    public int getUniqueId()
    {
        return myUniqueId;
    }

    /**
     * @param aScheduler the myScheduler to set
     */
    public void setScheduler(fThreadScheduler aScheduler)
    {
        myScheduler = aScheduler;
    }

    /**
     * @return the addedStack
     */
    Exception getAddedStack()
    {
        return addedStack;
    }

    /**
     * @param aAddedStack the addedStack to set
     */
    void setAddedStack(Exception aAddedStack)
    {
        addedStack = aAddedStack;
    }

    /**
     * Method to compare task objects
     * 
     * @param aValue
     *            the value to compare
     * @return
     *         a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the specified object.
     */
    int compare(Object aValue)
    {
    	// A Long is compared as a time, letting the scheduler search its sorted set by time.
    	if (aValue instanceof Long)
    	{
    		Long aL=(Long)aValue;    		
    		return Long.compare(myScheduledTime, aL);
    	}
    	if (aValue instanceof fScheduledTask)
    	{
    		fScheduledTask sched = (fScheduledTask) aValue;
    	    // Ties are ordered by unique id, so two distinct tasks are never equal.
    	    if (myScheduledTime == sched.myScheduledTime)
    	        return this.myUniqueId - sched.myUniqueId;
    	    else
    	        return myScheduledTime < sched.myScheduledTime ? -1 : 1;    		
    	}
    	// Any other type sorts after this task.
    	return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object aValue)
    {
        return (aValue instanceof fScheduledTask && (compare(aValue) == 0));
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: equal tasks share time and id, so the hash matches.
        return ((int)myScheduledTime + myUniqueId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
     */
    public boolean lessThan(Object aValue)
    {
        return (compare(aValue) < 0);
    }

    public boolean equals(long aValue)
    {
        return myScheduledTime == aValue;
    }

    public boolean lessThan(long aValue)
    {
        return (myScheduledTime < aValue);
    }
}
