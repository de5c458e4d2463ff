package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

/**
 * Repeatedly asks the event manager to age out cached events, and stops itself once the store goes
 * quiet until eventAdded restarts it.
 */
public class fCacheMonitorTask extends fEventManagerTask
{
    private final long myCacheAge;
    private long myLastEID;
    private int count=0;
    private long cacheAge;
    
    public fCacheMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable, Random rand)
    {
        super(syncObject, eventManager, changeNotifiable);
                
        //init variables for cache management
        myCacheAge = Constants.sMyCacheAge;        
        // Baseline event key used to detect whether new events arrived between runs.
        myLastEID = eventManager.getLastKey();
    }//end public fCacheMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable, Random rand)

    @Override
    public String getName()
    {
        return "Store Cache Monitor task for " + myManager.getName();
    }

    @Override
    public long reSchedule()
    {
        synchronized (mySyncObject)
        {
            // Stays -1 when the base check fails, which tells the scheduler to drop the task.
            long reschTime=-1;
            if(super.reSchedule() >= 0)
            {
                //check if the last event id changed since last check
                if (myManager.getLastKey()==myLastEID && count==10) {
                    count=0;
                    isScheduled = false;
                    if(Constants.sDebug) {
                    	Constants.debug("Stopping Cache Monitoring for " + myManager.getName());
                    }
                    return -1; //dont reschedule till eventAdded is called
                }//end if (myManager.getLastKey()==myLastEID && count==10)
                myLastEID = myManager.getLastKey();

                // Check to see if Cache manager returned -1 in last loop
                if (cacheAge==-1) {
                    ++count;
                    reschTime=Constants.sMyMaxScheduleTime;
                } else {
                    count=0;
                    reschTime=cacheAge;
                }
                // A zero cache age is still a valid reschedule, only -1 ends scheduling.
                isScheduled = reschTime != -1;
            }
            return reschTime;
        }//synchronized (mySyncObject)
    }//end public long reSchedule()

    @Override
    public void eventAdded()
    {
        synchronized (mySyncObject)
        {
            // isScheduled under the sync object prevents several adds from queuing the task twice.
            if(!isScheduled)
            {
                isScheduled = true;
                if(Constants.sDebug) {
                	Constants.debug("Starting Cache Monitoring for " + myManager.getName());
                }
                fThreadScheduler.getInstance().addTask(this, 1000);
            }//end if(!isScheduled)
        }//synchronized (mySyncObject)
    }//end public void eventAdded()

    @Override
    public void execute()
    {
        if (!isActive) return; //we've been closed
        
     	if(Constants.sDebug) {
           	Constants.debug("Checking event cache for " + myManager.getName());
        }

        synchronized (mySyncObject)
        {
            // Runs under the store's sync object so cache maintenance does not overlap with other
            // store changes.
            cacheAge = myManager.maintainCache(myCacheAge);
        }
        
        if(Constants.sDebug) {
           	Constants.debug("Completed event cache for " + myManager.getName());
            
        }
    }//end public void execute()

}
