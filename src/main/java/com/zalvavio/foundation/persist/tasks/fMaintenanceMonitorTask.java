package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fPersistentConstants;

import java.util.Random;

/**
 * <p>
 * Title: Dispatcher
 * </p>
 * <p>
 * Description: An Event Manager Maintenance Monitor Task
 * </p>
 * 
 */
public class fMaintenanceMonitorTask extends fEventManagerTask {
	/**
	 * Any threshold of zero or less makes the next reSchedule return -1, which ends the task.
	 */
	public static final long MAINTENANCE_THRESHOLD_DISABLED = -1;
	private long myPercentFree = MAINTENANCE_THRESHOLD_DISABLED;
	long myNextSchedule;

	/**
	 * The constructor for a new Store Maintenance Monitor Task
	 * 
	 * @param syncObject
	 *            The sync object to use
	 * @param manager
	 *            The event manager to monitor
	 * @param notifiable
	 *            An observer to notify when something involving this task
	 *            occurs
	 * @param random
	 *            The random number generator to use
	 * @param percentFree
	 *            The maximum percentage of free space to hold in the IO file
	 */
	public fMaintenanceMonitorTask(Object syncObject, fEventManager manager,
			fChangeNotifiable notifiable, Random random, long percentFree) {
		super(syncObject, manager, notifiable);
		myPercentFree = percentFree;
		// The first delay is randomised in the same way as the capacity monitor's: min plus a
		// value below max.
		myNextSchedule = random.nextInt((int) (Constants.sMyMaxScheduleTime & 0x7FFFFFFF))
				+ Constants.sMyMinScheduleTime;
	}

	public String getName() {
		return "Store Maintenance Monitor task for " + myManager.getName();
	}

	/**
	 * Sets the percent free space threshold
	 * 
	 * @param percentFree
	 *            The percent free space threshold
	 */
	public void setPercentFree(int percentFree) {
		myPercentFree = percentFree;
	}

	/**
	 * Returns the percentage of free space
	 * 
	 * @return the percentage of free space
	 */
	protected long getPercentFree() {
		return myPercentFree;
	}

	/**
	 * Disabling the threshold makes the scheduler drop this task on its next reschedule.
	 */
	public void close() {
		myPercentFree = MAINTENANCE_THRESHOLD_DISABLED;
	}

	public long reSchedule() {
		if (super.reSchedule() < 0) {
			return -1;
		}
		if (myPercentFree > 0) {
			return myNextSchedule;
		} else {
			if (Constants.sDebug) {
				Constants.debug("Stopping Auto Maintenance for " + myManager.getName());
			}
			return -1;
		}
	}

	public void execute() {
		if (!isActive || !myManager.isActive()) {
			return;
		}
		if (myPercentFree > 0) {
			// After the first run the delay is always the max schedule time. The value is read on
			// each run, so later changes to the setting take effect.
			myNextSchedule = Constants.sMyMaxScheduleTime;
			if (Constants.sEnableAutoMaintenance) {
				// Maintenance runs only when the store's free share has reached the threshold and
				// its used space is over the max memory size. For example, with a threshold of 30
				// and a store that is 40% free and above that size, it runs.
				if (myPercentFree <= myManager.getPercentFree() && myManager.usedSpace() > fPersistentConstants.getMaxMemSize()) {
					if (Constants.sDebug) {
						Constants.debug("Calling Auto Maintenance for "
								+ myManager.getName());
					}
					synchronized (mySyncObject) {
						myManager.performMaintenance();
					}
					
					if (myChangeNotifiable != null) {
						myChangeNotifiable.hasChanged();
					}
					if (Constants.sDebug) {
						Constants.debug("Completed Auto Maintenance for "
								+ myManager.getName());
					}
				} else {
					Constants.debug("Skipping auto maintenance for " + myManager.getName()
							+ " file size is less than max threshold ("
							+ myManager.usedSpace() + " < "
							+ fPersistentConstants.getMaxMemSize() + ")");
				}
			} else if (!Constants.sEnableAutoMaintenance) {
				Constants.log(
						"Auto Maintenance has been disabled on the server, unable to perform maintenance for "
								+ myManager.getName());

			}
		} else {
			return;
		}
	}
}
