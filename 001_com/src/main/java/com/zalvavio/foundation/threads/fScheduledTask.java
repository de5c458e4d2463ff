/*
 * Holds a unit of work ordered by an absolute tick time, with a per-instance id to break ties, so
 * it can sit in a sorted collection through the SortedObject methods. A scheduler is attached with
 * setScheduler. After a run, reQueue asks the subclass's reSchedule for a delay and passes that
 * delay back to the scheduler. scheduleTaskExecution hands the task to its thread pool, which must
 * be set first, either in the constructor or with setThreadPool.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class fScheduledTask implements fTask, SortedObject {
	/**
	 * When reSchedule returns this value, reQueue does not hand the task back to the scheduler.
	 */
	protected static final int DO_NOT_RESCHEDULE = -1;

	private final static AtomicInteger sUniqueID = new AtomicInteger(0);

	/**
	 * Each instance takes the next value of a shared atomic counter, so ids rise in creation order
	 * and break ties between equal times.
	 */
	private final int myUniqueId = sUniqueID.getAndIncrement();

	private long myScheduledTime;

	private fThreadScheduler myScheduler;

	private fThreadPool myThreadPool;

	private Exception addedStack;

	public fScheduledTask() {
		this(null);
	}


	public fScheduledTask(fThreadPool pool) {
		myThreadPool = pool;
		// Until setTime is called, the task's time is the tick at which it was constructed.
		myScheduledTime = fTimer.getTicks();
	}


	public long getTime() {
		return myScheduledTime;
	}


	fThreadPool getThreadPool() {
		return myThreadPool;
	}


	void setThreadPool(fThreadPool myThreadPool) {
		this.myThreadPool = myThreadPool;
	}


	void scheduleTaskExecution() {
		// With no pool given to the constructor or setThreadPool, this throws
		// NullPointerException.
		myThreadPool.addTask(this);
	}


	void setTime(long delay) {
		// Turns a relative delay into an absolute tick: a delay of 500 at tick 10000 gives 10500.
		myScheduledTime = delay + fTimer.getTicks();
	}


	/**
	 * Returns the delay before the next run, or DO_NOT_RESCHEDULE to stop.
	 */
	public abstract long reSchedule();


	public String getName() {
		return this.getClass().getName();
	}


	@Override
	public boolean reQueue() {
		// Needs setScheduler to have been called unless DO_NOT_RESCHEDULE comes back; the method
		// itself always returns false.
		long reSchedule = reSchedule();
		if (reSchedule != DO_NOT_RESCHEDULE)
			myScheduler.addTask(this, reSchedule);
		return false;
	}


	public int getUniqueId() {
		return myUniqueId;
	}


	public void setScheduler(fThreadScheduler scheduler) {
		myScheduler = scheduler;
	}


	Exception getAddedStack() {
		return addedStack;
	}


	void setAddedStack(Exception addedStack) {
		this.addedStack = addedStack;
	}


	/**
	 * A Long is compared by time only, a task by time and then by id, and any other type counts as
	 * smaller. Two tasks both due at 10500 with ids 3 and 7 give a negative result.
	 */
	int compare(Object other) {
		if (other instanceof Long) {
			Long otherTime = (Long) other;
			return Long.compare(myScheduledTime, otherTime);
		} else if (other instanceof fScheduledTask) {
			fScheduledTask otherTask = (fScheduledTask) other;
			if (myScheduledTime == otherTask.myScheduledTime)
				return myUniqueId - otherTask.myUniqueId;
			else if (myScheduledTime < otherTask.myScheduledTime)
				return -1;
			else
				return 1;
		} else {
			return 1;
		}
	}


	@Override
	public boolean equals(Object other) {
		if (other instanceof fScheduledTask)
			return compare(other) == 0;
		else
			return false;
	}


	@Override
	public int hashCode() {
		// Built from the same time and id that equals compares, so tasks that are equal hash
		// alike.
		int hash = (int) myScheduledTime;
		hash += myUniqueId;
		return hash;
	}


	@Override
	public boolean lessThan(Object other) {
		return compare(other) < 0;
	}


	@Override
	public boolean equals(long item) {
		// These long overloads look only at the time and ignore the id.
		return myScheduledTime == item;
	}


	@Override
	public boolean lessThan(long item) {
		return myScheduledTime < item;
	}

}
