/*
 * Runs calendar tasks from one shared instance, keeping pending workers in a list sorted by
 * execution time. The first insertion creates a trigger registered for minute ticks. Each tick
 * hands the trigger to the common thread pool, which runs the due workers from the head of the
 * list and re-inserts recurring ones at their recomputed time. The list and the trigger field are
 * guarded by locking myTasks.
 */
package com.zalvavio.foundation.calendar;

import com.zalvavio.foundation.base.fMinuteListener;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class fCalendarScheduler
{
	/**
	 * Keep only one reference to the scheduler
	 */
	private final static fCalendarScheduler sMySheduler = new fCalendarScheduler();

	
	/**
	 * List of the items to run
	 */
	private final ArrayList<fWorker> myTasks = new ArrayList<fWorker>();
	
	/**
	 * Return the scheduler instance
	 * @return the schedule
	 */
	public static fCalendarScheduler getInstance()
	{
		return sMySheduler;
	}

	
	/**
	 * Default private contructor so it can not be instantiated
	 */
	private fCalendarScheduler()
	{
	
	}
	
	/**
	 * Add a task at the correct place in the schedule
	 * @param aTask
	 */
	public void addTask(fCalendarTask aTask)
	{
		// The calendars return Date(0) when they find no date, which is before now, so such tasks
		// are logged and dropped.
		if (!aTask.getCalender().nextRunTime().before(new Date()) && aTask.getCalender().isReoccuring())
		{
			addTask(new fWorker(aTask));	
		}
		else
		{
			fConstants.logger.info("fCalendarScheduler : Not scheduled since has expired already : " + aTask.getName());
		}

	}
	
	private fWorkerTrigger myTrigger;
	
	public boolean delTask(fCalendarTask aTask)
	{
		synchronized(myTasks)
		{
			for (int i=0;i<myTasks.size();i++)
			{
				fWorker myWorker = myTasks.get(i);
				if (myWorker.myTask == aTask)
				{
					return myTasks.remove(myWorker);
				}
			}
			
			if (myTasks.isEmpty() && myTrigger != null)
			{
				myTrigger.close();
				myTrigger = null;
			}
			return false;
		}		
	}
	
	private void addTask(fWorker aWorker)
	{
		synchronized (myTasks)
		{
			if (myTrigger == null)
			{
				myTrigger = new fWorkerTrigger();
			}
	
			// Inserts before the first worker with a strictly later time, so equal times keep
			// arrival order. With times 10,20,20,30, a new 20 goes in at index 3.
			for (int i=0;i<myTasks.size();i++)
			{
				fWorker myWorker = myTasks.get(i);
				if (myWorker.myExecuteTime>aWorker.myExecuteTime)
				{
					myTasks.add(i, aWorker);
					return;
				}
			}
			myTasks.add(aWorker);
		}		
	}
	
	public Enumeration getTasks()
	{
		// Copies the tasks into a new Vector under the lock, so the returned enumeration is not
		// affected by later changes to the list.
		Vector myTasks = new Vector();
		synchronized (this.myTasks)
		{
			for (int i=0;i<this.myTasks.size();i++)
			{
				fWorker myWorker = this.myTasks.get(i);
				myTasks.add(myWorker.myTask);
			}
		}
		return myTasks.elements();
	}

	class fWorkerTrigger implements fMinuteListener,fTask
	{
		private long currentTime;
		public fWorkerTrigger()
		{
			fTimer.addMinuteListener(this);
		}

		public void close()
		{
			fTimer.delMinuteListener(this);
		}
		
		public void tick(long aTime)
		{
			synchronized (this)
			{
				// execute reads currentTime on a pool thread, so it is set before the task is
				// queued.
				currentTime = aTime;
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}
		
		public boolean reQueue()
		{
			return false;
		}
		
		public void execute()
		{
			int i=0;
			ArrayList<fWorker> myExecList = null;
			synchronized (myTasks)
			{
				// Due workers are removed from the front, so i stays at 0 and each pass reads the
				// new head. Because the list is sorted, the loop can stop at the first worker that
				// is not yet due.
				while (i<myTasks.size())
				{
					fWorker aWorker = myTasks.get(i);

					// Stop here since this one and the rest are in the future
					if (aWorker.myExecuteTime >= currentTime)
					{
						int mySize = myTasks.size();
						break;
					}

					aWorker.execute();
					if (!myTasks.remove(aWorker))
					{
						continue;
					}

					if (myExecList == null)
					{
						myExecList = new ArrayList<fWorker>();
					}
					
					myExecList.add(aWorker);
				}
				
				// Reschedule worker
				if (myExecList!=null)
				{
					for(fWorker myWorker : myExecList)
					{
						// reSchedule recomputes the time from the calendar, and addTask re-inserts
						// the worker at its sorted place.
						long myExecuteTime = myWorker.reSchedule();
						if (myExecuteTime!= -1 && !myWorker.myTask.getCalender().nextRunTime().before(new Date()))
						{
							addTask(myWorker);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Helper class for a workers contents
	 */
	static class fWorker
	{
		/**
		 * The parent that is executing
		 */
		private fCalendarTask myTask;
		
		/**
		 * Data used for exec time
		 */
		private long myExecuteTime;
		
		public fWorker(fCalendarTask aTask)
		{
			myTask = aTask;
			calcTime();
		}
		
		private void calcTime()
		{
			// The following subtraction drops seconds and milliseconds, so 125,500 ms becomes
			// 120,000.
			myExecuteTime = myTask.getCalender().nextRunTime().getTime();
			// We want to ignore seconds
			myExecuteTime-=(myExecuteTime % 60000);
		}
		
		/**
		 * Execute the task
		 */
		public void execute()
		{
			// Catching Throwable keeps one failing task from stopping the other due workers in the
			// same run.
			try
			{
				myTask.execute();
			}
			catch(Throwable t)
			{
				fConstants.logger.error(t);
			}
		}
		
		/**
		 * Reschedule this task
		 */
		public long reSchedule()
		{
			if (myTask.getCalender().isReoccuring())
			{
				calcTime();			
				return myExecuteTime;
			}
			else
			{
				return -1;
			}
		}
		
	}
}
