package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class provides facilities for performing periodic processing of a set of
 * fMonitorables by evaluating the monitor state and determining if an action
 * is required to rectify any situation reported by the state.
 * 
 * The class is thread safe.
 *
 */
public abstract class fBaseMonitor
{
	private final String threadName;
	private final ConcurrentHashMap<fMonitorable, ScheduledFuture<?>> myMap;
	private final ScheduledExecutorService scheduler;
	
	/**
	 * This constructs the monitor with a single daemon scheduler thread of the
	 * given name.
	 * 
	 */
	protected fBaseMonitor(String aName)
	{
		super();
		threadName = aName;
		myMap = new ConcurrentHashMap<>();
		// One thread runs every monitor, so checks never overlap. A slow check delays the rest.
		// The daemon flag keeps the thread from holding the JVM open.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
	      Thread t = new Thread(r, threadName);
	      t.setDaemon(true);
	      return t;
	    });
	}
	
	/**
	 * Shuts down the ScheduledExecutorService and removes all monitors from the
	 * thread.
	 */
	public void shutdown()
	{
		// After this the executor rejects new tasks, so add throws RejectedExecutionException.
		scheduler.shutdown();
		myMap.clear();
	}
	
	/**
	 * Returns the size of the monitor map.
	 * 
	 * @return the count of monitors launched
	 */
	public int size()
	{
		return myMap.size();
	}
	
	/**
	 * This method appends the specified monitor to be called at a interval specific
	 * to that monitor
	 * 
	 * @param aMon the monitor to append
	 */
	public synchronized void add(fMonitorable aMon)
	{
		MonitorTask mt = new MonitorTask(aMon);
		long l = mt.getInterval();
		// The interval is both the first delay and the gap measured from the end of each run. It
		// must be positive, or the executor throws IllegalArgumentException. To re-add an existing
		// monitor, use reSchedule.
		ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(mt, l, l, TimeUnit.MILLISECONDS);
		myMap.put(aMon, future);
	}
		
	/**
	 * This method removes the specified monitor from the list of monitors
	 * 
	 * @param aMon the monitor to delte
	 */
	public synchronized void del(fMonitorable aMon)
	{
		ScheduledFuture<?> sf = myMap.get(aMon);
		if(sf != null)
		{
			// false lets a run that is already in progress finish.
			sf.cancel(false);
			myMap.remove(aMon);
		}
	}
	
	/**
	 * This method re-schedules this monitor with the internal timer. It dels any
	 * existing instance of this monitor and then adds it back with updated interval
	 * 
	 * @param aMon the monitor to re-schedule
	 */
	public synchronized void reSchedule(fMonitorable aMon)
	{
		// add reads monitorInterval again, so a changed interval takes effect. The lock is
		// reentrant, so both steps run under one hold.
		del(aMon);
		add(aMon);
	}

	/**
	 * Gets the current list of monitors
	 * 
	 * @return a {@link Iterator} of fMonitor
	 */
	public Iterator<fMonitorable> list()
	{
		// The key-set iterator is weakly consistent and does not throw
		// ConcurrentModificationException while monitors change.
		return myMap.keySet().iterator();
	}
	
	/**
	 * This inner class provides the scheduling methods for checking each 
	 * monitor
	 *  
	 */
	static class MonitorTask implements Runnable
	{
		private final fMonitorable monitor;

		public long getInterval()
		{
			return monitor.monitorInterval();
		}

		MonitorTask(fMonitorable aMon)
		{
			super();
			monitor = aMon;
		}

		@Override
		public void run()
		{
			// Catching the exception keeps the periodic task alive. An exception escaping run
			// would stop all later runs. Errors still escape.
			try
			{
				fMonitorState state = monitor.state();
				// rectify is called only for a state other than OK.
				if (state != fMonitorState.OK)
				{
					monitor.rectify();
				}
			} catch (Exception e)
			{
				fConstants.logger.error(e);
			}
		}
	}
}
