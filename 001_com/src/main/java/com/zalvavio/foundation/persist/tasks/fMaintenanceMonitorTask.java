package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fPersistentConstants;

import java.util.Random;

/**
 * Periodically checks whether automatic maintenance should be performed on an event manager.
 * A timer-driven thread launches on a periodic basis and checks whether 
 * the store's free space threshold has been reached and its used space exceeds the maximum memory size.
 */
public class fMaintenanceMonitorTask extends fEventManagerTask
{
    private long myNextSchedule;
    private long myPercentFree = -1;
    
    /**
     * Special value for the percent free threshold indicating that automatic maintenance is disabled
     */
    public static final long MAINTENANCE_THRESHOLD_DISABLED = -1l;

    /**
     * Creates a new fMaintenanceMonitorTask
     * 
     * @param syncObject the object on which synchronization will occur
     * @param eventManager the store manager whose space usage may be monitored.
     * @param changeNotifiable the object that will be informed if a maintenance operation is performed.
     * @param rand a random number generator for scheduling purposes
     * @param percentFree the percentage of free space at which maintenance is performed.
     */
    public fMaintenanceMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable, Random rand, long percentFree)
    {
        super(syncObject, eventManager, changeNotifiable);
        
        // Values of 0 or below mean maintenance is off; reSchedule then returns -1.
        myPercentFree = percentFree;        
        myNextSchedule = rand.nextInt((int)(Constants.sMyMaxScheduleTime & 0x7FFFFFFF)) + Constants.sMyMinScheduleTime;
    }//end public fMaintenanceMonitorTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable, Random rand, long percentFree)

    @Override
    public String getName()
    {
        return "Store Maintenance Monitor task for " + myManager.getName();
    }

    public void setPercentFree(int percentFree) {
        myPercentFree = percentFree;        
    }
    
    /**
     * Replaces the base close, so isActive stays true; the task stops because percent free becomes
     * -1.
     */
    public void close()
    {
        myPercentFree = -1;
    }    
    
    @Override
    public long reSchedule()
    {
        // Unlike the other tasks this check runs outside the sync object.
        if(super.reSchedule() < 0) return -1;

        
        // If we have turned off auto management then stop the monitor    		
        if(myPercentFree <= 0) {
            Constants.debug("Stopping Auto Maintenance for " + myManager.getName());
            return -1;
        }//end if(myPercentFree <= 0)

        return myNextSchedule;
    }//end public long reSchedule()

    public void execute()
    {
        if (!isActive) return; //we've been closed
        if(!myManager.isActive()) return;

        // If maintenance for this store has been disabled don't do anything
        if(myPercentFree <= 0.0) return;
        
        // Reset the next schedule to run max sleep
        myNextSchedule = Constants.sMyMaxScheduleTime;
        
        if (!Constants.sEnableAutoMaintenance) {
            Constants.log("Auto Maintenance has been disabled on the server, unable to perform maintance for " + myManager.getName());
            return;
        }
       
        // Maintenance runs only when the store's free percentage has reached the threshold and its
        // used space exceeds the max memory size; both must hold.
        if(myPercentFree <= myManager.getPercentFree() && myManager.usedSpace() > fPersistentConstants.getMaxMemSize()) {
            Constants.debug("Calling Auto Maintenance for " + myManager.getName());
            synchronized (mySyncObject) {
                // Only the maintenance call holds the sync object; the threshold checks above read
                // the store without it.
                myManager.performMaintenance();
            }

            if (myChangeNotifiable != null)
            {
                myChangeNotifiable.hasChanged();
            }
            Constants.debug("Completed Auto Maintenance for " + myManager.getName());
        } else {
           Constants.debug("Skipping auto maintenance for " + myManager.getName() + " file size is less than max threshold (" + myManager.usedSpace() + " < " + fPersistentConstants.getMaxMemSize() );
        }
    }
}//end public class fMaintenanceMonitorTask extends fEventManagerTask
