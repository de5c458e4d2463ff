/*
 * Periodically removes events from an event manager once they are older than a time-to-live,
 * running as a scheduler task that stops itself when the manager is empty. eventAdded queues the
 * task with a delay of 1000 once events exist. execute purges expired events and picks the next
 * delay, and reSchedule hands that delay back to the scheduler, or -1 to stop. The isScheduled
 * flag, guarded by the shared sync object, keeps eventAdded from queuing a second copy while one
 * is pending. A change notifier, when given, is told whenever a pass removed at least one event.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

public class fTTLMonitorTask extends fEventManagerTask
{

    /**
     * Age limit passed to checkTTL on every pass.
     */
    private final long myTTL;
    /**
     * Delay handed back by reSchedule; it starts at the TTL and is recomputed by each execute.
     */
    long myNextTTLScan;

    /**
     * The first scan delay equals the TTL; the task is not queued here, only by eventAdded.
     */
    fTTLMonitorTask(Object objSync, fEventManager myManager, fChangeNotifiable myChangeNotifiable, Random myRandomiser, long myTTL)
    {
        super(objSync, myManager, myChangeNotifiable);
        this.myTTL=myTTL;
        myNextTTLScan=myTTL;
    }

    public String getName()
    {
        return "Store TTL Monitor task for " + myManager.getName();
    }

    public long reSchedule()
    {
        synchronized (mySyncObject)
        {
            // When the base task answers negative, this task drops out too and clears isScheduled
            // so a later eventAdded can queue it again.
            if (super.reSchedule() < 0)
            {
                isScheduled = false;
                return -1;
            }
            // With no events left there is nothing to expire; returning -1 ends rescheduling until
            // eventAdded sees a new event.
            if (myManager.getNoEvents() == 0)
            {
                isScheduled = false;
                if (Constants.sDebug)
                {
                    Constants.debug("Stopping monitor for TTL on for " + myManager.getName());
                }
                return -1;
            }
            // Keeps the flag in step with whether a delay is handed back to the scheduler.
            isScheduled = (myNextTTLScan!=-1);
            return myNextTTLScan;
        }
    }
   public void eventAdded()
   {
       synchronized (mySyncObject)
       {
           // Runs under the same lock as reSchedule, so an event arriving while the task is being
           // dropped either sees isScheduled false and requeues it, or leaves the pending run to
           // handle it.
           if (myManager.getNoEvents()!=0&&!isScheduled)
           {
               isScheduled=true;
               if (Constants.sDebug)
               {
                   Constants.debug("Starting monitor for TTL on for " + myManager.getName());
               }
               fThreadScheduler.getInstance().addTask(this,1000);
           }
       }
   }
    
    public void execute()
    {
        if (isActive&&myManager.isActive())
        {
        	// Reset before the lock, so a paused pass, or a pass whose event-time lookup gives 0,
        	// falls back to a full TTL delay.
        	myNextTTLScan = myTTL;
            long l = 0;
            if (Constants.sDebug)
            {
                Constants.debug("Calling monitor for TTL on for " + myManager.getName() + ", Paused: " + isPaused);
            }
            synchronized (mySyncObject)
            {
                if (isPaused)
                {
                    return;
                }
                
                long noToCheck = myManager.getNoEvents();
                long evt=0;
                if (noToCheck!=0)
                {
                	myManager.checkTTL(myTTL);
                    // Cleared count is the drop in event count across checkTTL, e.g. 40 before and
                    // 25 after gives 15.
                    l = noToCheck - myManager.getNoEvents();
                    if (l>0 && myChangeNotifiable != null) {
                    	myChangeNotifiable.hasChanged();
                    }
                }
                if (Constants.sDebug)
                {
                    Constants.debug("Completed monitor for TTL on for " + myManager.getName() + " cleared "+l+" events");
                }
                if (myManager.getNoEvents()>0)
                {
                	long largestTTL = myManager.getTTL();
                	if (largestTTL > 0) {
	                    try
	                    {
	                    	//Scheduled at the manager's TTL when it differs from this task's TTL
	                    	if (myTTL != largestTTL) {
	                    		myNextTTLScan = largestTTL;
	                    	} 
	                    	
	                    	// or at the time of the oldest event based on getEventTimeStored
	                    	else {
	                        	// Delay is the time left before the oldest event expires: TTL
	                        	// 60000, stored at tick 100000, now 130000 gives 60000 - 30000 =
	                        	// 30000. An overdue event gives a negative value that the clamp
	                        	// below raises to the minimum.
	                        	evt = myManager.getEventTimeStored(myManager.getFirstStoredKey());
	                        	if (evt != 0) {
	                        		myNextTTLScan =  myTTL - (fTimer.getTicks() - evt);
	                        	}
	                    	}
	                    	
	                    	//Clamp the next scan to the configured schedule bounds
	                        if( myNextTTLScan < Constants.sMyMinScheduleTime ) {
	                           myNextTTLScan = Constants.sMyMinScheduleTime;
	                        }
	                        else if (myNextTTLScan > Constants.sMyMaxScheduleTime) {
	                           myNextTTLScan = Constants.sMyMaxScheduleTime;
	                        }
	                    }
	                    catch (Exception e) {
	                        // On failure the delay keeps whatever was set before the exception and
	                        // skips the clamp.
	                        fConstants.logger.info(e);
	                    }
                	} else {
                		// No positive manager TTL, so the longest allowed delay is used.
                		myNextTTLScan = Constants.sMyMaxScheduleTime;
                	}
                } else {
                	// Empty after the purge; reSchedule will return -1 anyway unless events arrive
                	// first.
                	myNextTTLScan = Constants.sMyMaxScheduleTime;
                }
            }
        }
    }
}
