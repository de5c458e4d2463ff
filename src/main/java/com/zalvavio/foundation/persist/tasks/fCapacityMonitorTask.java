package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

/**
 * <p>
 * Title: Dispatcher
 * </p>
 * <p>
 * Description: An Event Manager Capacity Monitor Task
 * </p>
 * 
 */
public class fCapacityMonitorTask extends fEventManagerTask {
	private static final int RESCHEDULE_WITHOUT_MAINTENANCE_LIMIT = 5;
	private static final int MAX_EVENTS_REMOVED = 100;
	private final long myCapacity;
	long myNextSchedule = 20000;
	long myEventsRemoved = 0;
	private int count = 0;

	/**
	 * The constructor for a new Capacity monitor task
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
	 * @param capacity
	 *            The maximum number of events the event manager should hold
	 */
	public fCapacityMonitorTask(Object syncObject, fEventManager manager,
			fChangeNotifiable notifiable, Random random, long capacity) {
		super(syncObject, manager, notifiable);
		myCapacity = capacity;
		// The first delay is the min schedule time plus a random value below the max. With min
		// 1000 and max 5000 it falls between 1000 and 5999. nextInt needs a positive bound, so the
		// low 31 bits of the max must not be zero.
		myNextSchedule = random.nextInt((int)(Constants.sMyMaxScheduleTime & 0x7FFFFFFF))
				+ Constants.sMyMinScheduleTime;
	}

	/**
	 * Returns the capacity to maintain
	 * 
	 * @return Returns the capacity to maintain
	 */
	public long getCapacity() {
		return myCapacity;
	}

	public String getName() {
		return "Store Capacity Monitor task for " + myManager.getName();
	}

	/**
	 * Stops on the sixth reschedule made while the store is within capacity and the last run
	 * removed nothing. The count is shared across those checks.
	 */
	public long reSchedule() {
		synchronized (mySyncObject) {
			if (super.reSchedule() < 0) {
				return -1;
			}
			if (myManager.getNoEvents() <= myCapacity && myEventsRemoved == 0) {
				count++;
				if (count > RESCHEDULE_WITHOUT_MAINTENANCE_LIMIT) {
					count = 0;
					if (Constants.sDebug) {
						Constants.debug("Stopping Capacity Monitoring for "
								+ myManager.getName());
					}
					isScheduled = false;
					return -1;
				}
			}
			return myNextSchedule;
		}
	}

	public void eventAdded() {
		synchronized (mySyncObject) {
			if (!isScheduled) {
				// The start test uses the manager's own capacity, not the capacity this task was
				// given.
				if (myManager.getNoEvents() > myManager.getCapacity()) {
					isScheduled = true;
					if (Constants.sDebug) {
						Constants.debug("Starting Capacity Monitoring for "
								+ myManager.getName());
					}
					fThreadScheduler.getInstance().addTask(this, 1000);
				}
			}
		}
	}

	public void execute() {
		if (!isActive) {
			return;
		}
		if (myManager.isActive()) {
			if (Constants.sDebug) {
				Constants.debug("Starting Capacity Monitoring for " + myManager.getName());
			}
			synchronized (mySyncObject) {
				if(isPaused){return;}
				long initialEventCount = myManager.getNoEvents();
				myManager.checkCapacity(myCapacity);
				// The number removed is the event count before the check minus the count after it.
				// It chooses the next delay and whether observers are notified.
				myEventsRemoved = initialEventCount - myManager.getNoEvents();
			}
			if (Constants.sDebug) {
				Constants.debug("Completed Capacity Monitoring for " + myManager.getName()
						+ " removed " + myEventsRemoved + " events");
			}
			// A run that removes more than 100 events brings the next run forward to the min
			// schedule time. Otherwise the next run waits the max schedule time.
			if (myEventsRemoved > MAX_EVENTS_REMOVED) {
				myNextSchedule = Constants.sMyMinScheduleTime;
			} else {
				myNextSchedule = Constants.sMyMaxScheduleTime;
			}
			if (myEventsRemoved > 0 && myChangeNotifiable != null) {
				myChangeNotifiable.hasChanged();
			}
		} else {
			return;
		}
	}
}
