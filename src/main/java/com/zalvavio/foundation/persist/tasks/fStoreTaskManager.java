package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fStoreMonitor;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;
import java.util.Random;

/**
 * <p>
 * Title: Dispatcher
 * </p>
 * <p>
 * Description: A store Manager
 * </p>
 * 
 */
public class fStoreTaskManager implements fStoreMonitor {
	/**
	 * Builds the monitor tasks for one store, schedules them, and passes store notifications on to
	 * them.
	 */
	private final fEventManager myEventManager;
	final ArrayList<fEventManagerTask> myTasks;
	private final fChangeNotifiable myChangeNotifiable;
	private final Object mySyncObject;
	fMaintenanceMonitorTask myMaintenanceMonitor;

	/**
	 * Returns the enableAutoMaintenance
	 * 
	 * @return the auto maintenance flag
	 */
	public static boolean isEnableAutoMaintenance() {
		return Constants.sEnableAutoMaintenance;
	}

	/**
	 * Enables or disables auto maintenance
	 * 
	 * @param enableAutoMaintenance
	 *            auto maintenance enable/disable flag
	 */
	public static void setEnableAutoMaintenance(boolean enableAutoMaintenance) {
		Constants.sEnableAutoMaintenance = enableAutoMaintenance;
	}

	/**
	 * Returns the cacheAge
	 * 
	 * @return Returns the cacheAge.
	 */
	public static long getCacheAge() {
		return Constants.sMyCacheAge;
	}

	/**
	 * @param cacheAge
	 *            The cacheAge to set.
	 */
	public static void setCacheAge(long cacheAge) {
		// Only cache monitors built after this call see the new age, because each copies the value
		// when it is constructed.
		Constants.sMyCacheAge = cacheAge;
	}

	/**
	 * Returns the threadPool's size.
	 * 
	 * @return Returns the threadPool's size.
	 */
	public static int getThreadPoolSize() {
		return Constants.sThreadPoolSize;
	}

	/**
	 * @param size
	 *            The number of threads to set int pool.
	 */
	public static void setThreadPoolSize(int size) {
		Constants.sMyThreadPool.setMinimumSize(size);
	}

	/**
	 * Returns the minScheduleTime
	 * 
	 * @return Returns the minScheduleTime.
	 */
	public static long getMinScheduleTime() {
		return Constants.sMyMinScheduleTime;
	}

	/**
	 * @param minScheduleTime
	 *            The minScheduleTime to set.
	 */
	public static void setMinScheduleTime(long minScheduleTime) {
		Constants.sMyMinScheduleTime = minScheduleTime;
	}

	/**
	 * Returns the maxScheduleTime
	 * 
	 * @return Returns the maxScheduleTime.
	 */
	public static long getMaxScheduleTime() {
		return Constants.sMyMaxScheduleTime;
	}

	/**
	 * @param maxScheduleTime
	 *            The maxScheduleTime to set.
	 */
	public static void setMaxScheduleTime(long maxScheduleTime) {
		Constants.sMyMaxScheduleTime = maxScheduleTime;
	}

	/**
	 * The constructor for a new Store Manager
	 * 
	 * @param manager
	 *            The event manager to monitor
	 * @param ttl
	 *            TTL value if used
	 * @param capacity
	 *            Capacity limit if used
	 */
	public fStoreTaskManager(fEventManager manager, long ttl, long capacity,
			long percentFree) {
		// The manager serves as its own sync object. There is no observer, and the store is
		// treated as not internal.
		this(manager, null, manager, ttl, capacity, percentFree, false);
	}

	/**
	 * The constructor for a new Store Manager
	 * 
	 * @param syncObject
	 *            The sync object to use
	 * @param notifiable
	 *            An observer to notify when something involving this task
	 *            occurs
	 * @param manager
	 *            The event manager to monitor
	 * @param ttl
	 *            TTL value if used
	 * @param capacity
	 *            Capacity limit if used
	 */
	public fStoreTaskManager(Object syncObject, fChangeNotifiable notifiable,
			fEventManager manager, long ttl, long capacity, long percentFree,
			boolean internal) {
		myChangeNotifiable = notifiable;
		mySyncObject = syncObject;
		myEventManager = manager;
		myTasks = new ArrayList<fEventManagerTask>();
		setupTasks(ttl, capacity, percentFree,
				myEventManager.supportCaching(), myEventManager
						.getSyncManager().getSyncFlag(), internal);
	}

	private void setupTasks(long ttl, long capacity, long percentFree,
			boolean caching, boolean syncingWrites, boolean internal) {
		// One Random seeded from nanoTime is shared by all the tasks, so each task gets its own
		// randomised first delay.
		Random r = new Random(System.nanoTime());
		myMaintenanceMonitor = null;
		// The maintenance task is kept in a field so that setMaintThreshold can later change or
		// remove it.
		if (percentFree > 0) {
			myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject,
					myEventManager, myChangeNotifiable, r, percentFree);
			myTasks.add(myMaintenanceMonitor);
		}
		// if the capacity of the event manager is > 0 and it's not an internal
		// store
		if (capacity > 0 && !internal) {
			myTasks.add(new fCapacityMonitorTask(mySyncObject, myEventManager,
					myChangeNotifiable, r, capacity));
		}
		// monitor TTL if a ttl is set or events may carry their own ttl
		if (ttl > 0 || myEventManager.eventCanOverrideTTL()) {
			myTasks.add(new fTTLMonitorTask(mySyncObject, myEventManager,
					myChangeNotifiable, r, ttl));
		}
		if (caching) {
			myTasks.add(new fCacheMonitorTask(mySyncObject, myEventManager,
					myChangeNotifiable, r));
		}
		// A sync write monitor is added only for buffered or multi-file managers that have syncing
		// on and a batch size above zero.
		if ((myEventManager instanceof fBufferedEventManager || myEventManager instanceof fMultiFileStoreManager)
				&& syncingWrites
				&& myEventManager.getSyncManager().getSyncBatchSize() > 0) {
			myTasks.add(new fSyncWriteMonitorTask(mySyncObject, myEventManager,
					myChangeNotifiable));
		}

		if (myTasks.size() > 0) {
			for (fEventManagerTask t : myTasks) {
				fThreadScheduler.getInstance().addTask(t, t.reSchedule());
			}
			// This manager is registered as the store's monitor only when at least one task
			// exists.
			myEventManager.addMonitor(this);
		}
	}

	/**
	 * Notifies this manager that the percentage of free space to maintain has
	 * been changed
	 * 
	 * @param percentFree
	 *            The percent free threshold
	 */

	public void setMaintThreshold(int percentFree) {
	  synchronized (mySyncObject) {
		// A threshold of zero or less closes the maintenance task and drops it from the list.
		// Closing makes its next reschedule return -1.
		if (percentFree <= 0) {
			if (myMaintenanceMonitor != null) {
				myMaintenanceMonitor.close();
				myTasks.remove(myMaintenanceMonitor);
				myMaintenanceMonitor = null;
			}
			return;
		}
		// A new task is created and scheduled at once. An existing task just takes the new
		// threshold and uses it on its next run.
		if (myMaintenanceMonitor == null) {
			Random r = new Random(System.nanoTime());
			myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject,
					myEventManager, myChangeNotifiable, r, percentFree);
			myTasks.add(myMaintenanceMonitor);
			fThreadScheduler.getInstance().addTask(myMaintenanceMonitor,
					myMaintenanceMonitor.reSchedule());
		} else {
			myMaintenanceMonitor.setPercentFree(percentFree);
		}
	  }
	}

	/**
	 * Notifies this manager that all the tasks should be paused
	 */
	public void pause() {
		synchronized (this) {
			for (fEventManagerTask t : myTasks) {
				t.pause();
			}
		}
	}

	/**
	 * Notifies this manager that all the tasks should resume normal operation
	 */
	public void resume() {
		synchronized (this) {
			for (fEventManagerTask t : myTasks) {
				t.resume();
			}
		}
	}

	/**
	 * Notifies this manager that a new setting of autoPurge is required
	 */
	public void setAutoPurge(boolean autoPurge) {
		if (fConstants.logger.isTraceEnabled()) {
			fConstants.logger.trace("Setting Auto Purge to " + autoPurge
					+ " for store: " + myEventManager.getName());
		}
		synchronized (this) {
			myEventManager.setAutoPurge(autoPurge);
		}
	}

	/**
	 * Notifies this manager that the manager needs to be closed
	 */
	public void close() {
		// The store is detached from this monitor before each task is closed and removed from the
		// scheduler.
		synchronized (mySyncObject) {
			myEventManager.addMonitor(null);
			for (fEventManagerTask t : myTasks) {
				t.close();
				fThreadScheduler.getInstance().delTask(t);
			}
		}
	}

	/**
	 * Notifies this manager that an event has been added
	 */
	public void eventAdded() {
		// Tasks synchronize on this same object. Java locks are reentrant, so each task's
		// eventAdded runs while the lock is held here.
		synchronized (mySyncObject) {
			for (fEventManagerTask t : myTasks) {
				t.eventAdded();
			}
		}
	}

	/**
	 * Notifies this manager that an event has been removed
	 */
	public void eventRemoved() {

	}
}
