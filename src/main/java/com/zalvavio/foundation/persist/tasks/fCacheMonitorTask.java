/*
 * Scheduled task that periodically asks the event manager to maintain its cache and lets the
 * manager's result choose the next delay. execute stores that result in cacheAge, and reSchedule
 * turns it into the next run time. After ten idle rounds with no new event key, the task stops
 * until eventAdded schedules it again one second later. Scheduling state is guarded by the shared
 * sync object.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

/**
 * <p>Title: Dispatcher </p>
 * <p>Description: An Event Manager Cache Monitor Task</p>
 *
 */
public class fCacheMonitorTask extends fEventManagerTask {
    /**
     * Copied once from the global setting, so a later setCacheAge call does not change an existing
     * task.
     */
    private final long myCacheAge;
    private static final int RESCHEDULE_WITHOUT_MAINTENANCE_LIMIT = 10;
    /**
     * Last value from maintainCache; -1 marks a run with nothing to age. It is 0 before the first
     * execute, so an early reSchedule asks for no delay.
     */
    long cacheAge;
    private long myLastEID;
    private int count = 0;

    /**
     * The constructor for a new Cache monitor task
     * @param syncObject The sync object to use
     * @param manager The event manager to monitor
     * @param notifiable An observer to notify when something involving this task occurs
     * @param random The random number generator to use
     */
    public fCacheMonitorTask(Object syncObject, fEventManager manager, fChangeNotifiable notifiable, Random random) {
        super(syncObject, manager, notifiable);
        myCacheAge = Constants.sMyCacheAge;
        myLastEID = manager.getLastKey();
    }
    
    public String getName() {
        return "Store Cache Monitor task for " + myManager.getName();
    }

    public long reSchedule() {
        synchronized(mySyncObject) {
            long result = -1;
            if (super.reSchedule() >= 0) {
                // Once ten reschedules in a row have followed a -1 result, count is 10; if no key
                // was added since the previous call, this returns -1 and clears isScheduled.
                if (myManager.getLastKey() == myLastEID && count == RESCHEDULE_WITHOUT_MAINTENANCE_LIMIT) {
                    count = 0;
                    isScheduled = false;
                    if (Constants.sDebug) {
                        Constants.debug("Stopping Cache Monitoring for " + myManager.getName());
                    }
                    return -1;
                }
                myLastEID = myManager.getLastKey();
                if(cacheAge==-1){
                	count++;
                    result = Constants.sMyMaxScheduleTime;
                }else{
                	count=0;
                	result = cacheAge;
                }
                isScheduled = (result != -1);
            }
        	return result;
        }
    }

    public void eventAdded() {
        synchronized(mySyncObject) {
            if (!isScheduled) {
                isScheduled = true;
                if (Constants.sDebug) {
                    Constants.debug("Starting Cache Monitoring for " + myManager.getName());
                }
                fThreadScheduler.getInstance().addTask(this, 1000);
            }
        }
    }

    public void execute() {
	if(!isActive) { return; }
    	if(Constants.sDebug){Constants.debug("Checking event cache for " + myManager.getName());}
        synchronized(mySyncObject) {
            cacheAge = myManager.maintainCache(myCacheAge);
        }
        if(Constants.sDebug){Constants.debug("Completed event cache for " + myManager.getName());}
    }
}
