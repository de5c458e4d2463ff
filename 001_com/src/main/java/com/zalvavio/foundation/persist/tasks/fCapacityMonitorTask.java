/*
 * Keeps an event manager's event count near a fixed capacity by trimming it on the shared
 * scheduler. eventAdded starts the task once the store's count exceeds the manager's own
 * getCapacity(). execute then runs checkCapacity under the shared sync object and records how many
 * events went. reSchedule uses that figure to pick the next delay, or to stop.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

public class fCapacityMonitorTask extends fEventManagerTask
{
    private long myNextSchedule;
    private long myEventsRemoved;
    private final long myCapacity;
    private int count=0;

    public fCapacityMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable,  Random rand, long capacity)
    {
        super(syncObject, eventManager, changeNotifiable);
        
        myEventsRemoved = 0;
        myNextSchedule = 20000;
        
        myCapacity = capacity;        
        // The initial delay falls in [min, min+max). With the defaults of 1000 and 10000 that is
        // 1000 to 10999 ms. The mask keeps the bound non-negative after the int cast.
        myNextSchedule = rand.nextInt((int)(Constants.sMyMaxScheduleTime & 0x7FFFFFFF)) + Constants.sMyMinScheduleTime;
    }//end public fCapacityMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable, Random rand, long capacity)

    public long getCapacity() {
    	return myCapacity;
    }
    
    @Override
    public String getName()
    {
        return "Store Capacity Monitor task for " + myManager.getName();
    }

    @Override
    public long reSchedule()
    {
        synchronized (mySyncObject)
        {
            if(super.reSchedule() < 0)
            {
                return -1;
            }

            // If no events were removed and the store is within capacity for several
            // consecutive checks then stop the capacity monitor
            if(myManager.getNoEvents() <= myCapacity && myEventsRemoved == 0)
            {
                // The counter is reset only when the monitor stops. So the sixth quiet check
                // counted since then ends monitoring until eventAdded starts it again.
                count++;
                if (count > 5) {
                    count=0;
                    if(Constants.sDebug) {
                     	Constants.debug("Stopping Capacity Monitoring for " + myManager.getName());
                      }
                    isScheduled = false;
                    return -1;
                }
            }

            // This is the delay chosen by the last execute, or the random initial delay before the
            // first run.
            return myNextSchedule;
        }
    }

    @Override
    public void eventAdded()
    {
        synchronized (mySyncObject)
        {
            // If the monitor is not running and the store is over capacity then kick off
            // the capacity monitor
            if(!isScheduled && myManager.getNoEvents() > myManager.getCapacity())
            {
                isScheduled = true;
                if(Constants.sDebug) {
                   	Constants.debug("Starting Capacity Monitoring for " + myManager.getName());
                 }
                 fThreadScheduler.getInstance().addTask(this, 1000);
            }
        }
    }

        public void execute() {
            if (!isActive) return;

            if (myManager.isActive()) {
                if(Constants.sDebug) {
                 	Constants.debug("Starting Capacity Monitoring for " + myManager.getName());
                 }
                synchronized (mySyncObject) {
                    // A paused run returns without touching myEventsRemoved, so reSchedule still
                    // sees the previous run's count.
                    if (isPaused) return;

                    long startCount = myManager.getNoEvents();
                    myManager.checkCapacity(myCapacity);
                    // The removed count is the size before trimming minus the size after. For
                    // example, 5200 before and 5000 after gives 200.
                    myEventsRemoved = startCount - myManager.getNoEvents();
                }

                if(Constants.sDebug) {
                 	Constants.debug("Completed Capacity Monitoring for " + myManager.getName() + " removed " + myEventsRemoved + " events");
                 }

                // Removing more than 100 events means heavy trimming, so the next check comes at
                // the minimum interval. Otherwise it waits the maximum.
                if(myEventsRemoved > 100) {
                    myNextSchedule = Constants.sMyMinScheduleTime;
                } else {
                    myNextSchedule = Constants.sMyMaxScheduleTime;
                }

                // Listeners are told only when events were actually removed.
                if (myEventsRemoved > 0 && myChangeNotifiable != null) {
                    myChangeNotifiable.hasChanged();
                }
            }
        }
}
