package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

/**
 * Purges events from a store based on their TTL value when configured
 */
public class fTTLMonitorTask extends fEventManagerTask {

	private final long myTTL;
	private long myNextTTLScan;
	
    /**
     * Constructor
     *
     * @param aSyncObject The object to synchronise on
     * @param aManager The parent event manager
     * @param aChangeNotifiable The change listener
     * @param aRandom A random number source
     * @param theTTL the time to live 
     */
    fTTLMonitorTask(Object aSyncObject, fEventManager aManager, fChangeNotifiable aChangeNotifiable, Random aRandom, long theTTL) {
        super(aSyncObject,aManager,aChangeNotifiable);
        myTTL = theTTL;
        // The first scan waits one full TTL; after that, execute recalculates the delay.
        myNextTTLScan = myTTL;
    }

    /**
     * Returns the process name
     *
     * @return The process name
     */
    public String getName() {
        return "Store TTL Monitor task for " + myManager.getName();
    }

    /**
     * reschedule thyself
     *
     */
    public long reSchedule() {
    	// The scheduled flag is read and written only under the shared lock, so eventAdded cannot
    	// double-schedule the task.
    	synchronized (mySyncObject) {
	        if (super.reSchedule() < 0) {
	        	isScheduled = false;
	            return -1;
	        }
	
	        if (this.myManager.getNoEvents() == 0) {
	        	isScheduled = false;
	            if (Constants.sDebug) {
	                Constants.debug("Stopping monitor for TTL on for " + myManager.getName());
	            }
	            return -1;
	        }
	        
	        // A next scan of -1 means no further run; the flag must match so that eventAdded can
	        // restart the task.
	        isScheduled = myNextTTLScan != -1;
	        return myNextTTLScan;
    	}
    }

    public void eventAdded() {
    	synchronized (mySyncObject) {
    		if (this.myManager.getNoEvents() != 0) {
    			// This restarts monitoring when the first event arrives after reSchedule stopped
    			// it on an empty store.
    			if (!isScheduled) {
    				isScheduled = true;
    				if (Constants.sDebug) {
    					Constants.debug("Starting monitor for TTL on for " + myManager.getName());
    				}
    				fThreadScheduler.getInstance().addTask(this, 1000L);
    			}
    		}
    	}	
    }
    
    /**
     * Checks the store for a timed out event and remove it
     *
     */
    @Override
    public void execute() {
       
        long lCleared = 0;

    	if ((!isActive) || (!myManager.isActive())) {
            return;
        }
    	
    	// The delay is reset before any early return, so a paused or inactive pass still
    	// reschedules at the base TTL.
    	myNextTTLScan = myTTL;
        if (Constants.sDebug) {
            Constants.debug("Calling monitor for TTL on for " + myManager.getName() + ", Paused: " + isPaused);
        }
        synchronized (mySyncObject) {
        	if (isPaused) {
        		return;
        	}
	        long lCurrentStoreLength = myManager.getNoEvents();
	        if (lCurrentStoreLength != 0){
	        	myManager.checkTTL(myTTL);
	        	// The number purged is the store size before the check minus the size after it;
	        	// for example, 10 before and 7 after means 3 cleared.
	        	lCleared = lCurrentStoreLength - myManager.getNoEvents();
	        	if (lCleared > 0 && null != myChangeNotifiable) {
	        		myChangeNotifiable.hasChanged();
	        	}
	        }

	        if (Constants.sDebug) {
	            Constants.debug("Completed monitor for TTL on for " + myManager.getName() + " cleared "+lCleared+" events");
	        }
	        
	        if (this.myManager.getNoEvents() > 0) {
	        	long lMyManagerTTL = myManager.getTTL();
	        	if (lMyManagerTTL > 0) {
	        		try {
		        		// If the store TTL has changed since construction, the next scan uses the
		        		// new value, while this task keeps purging with the TTL it was built with.
		        		if (myTTL != lMyManagerTTL) {
		        			//Store TTL has changed
		        			myNextTTLScan = lMyManagerTTL;
		        		} else {
		        			//Waits to ensure the next event to timeout is waited the correct amount
		        			long lCreationTime = this.myManager.getEventTimeStored(this.myManager.getFirstStoredKey());
		        			// A creation time of zero leaves the delay at the full TTL.
		        			if (lCreationTime != 0) {
		        				// The delay is the time until the oldest event expires. For
		        				// example, a TTL of 60000 and an age of 45000 give 15000. If the
		        				// oldest event is already older than the TTL, the result goes
		        				// negative and is clamped below.
		        				myNextTTLScan = myTTL - (fTimer.getTicks() - lCreationTime);
		        			}
		        		}
		        		//Ensure in valid range
		        		if (myNextTTLScan < Constants.sMyMinScheduleTime) {
		        			myNextTTLScan = Constants.sMyMinScheduleTime;
		        		} else if (myNextTTLScan > Constants.sMyMaxScheduleTime) {
		        			myNextTTLScan = Constants.sMyMaxScheduleTime;
		        		}
	        		} catch (Exception ignore) {
	        			// Any failure while working out the delay is logged, and the delay keeps
	        			// whatever value it already had.
	        			fConstants.logger.info(ignore);
					}
	        	} else {
	        		// If the store has no positive TTL, the task backs off to the longest schedule
	        		// interval.
	        		myNextTTLScan = Constants.sMyMaxScheduleTime;
	        	}
	        } else {
	        	myNextTTLScan = Constants.sMyMaxScheduleTime;					        	
	        }
	        return;
		}
    }
}
