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
 * Builds and owns the scheduled tasks for one store, and relays pause, resume, close and new-event
 * calls to them.
 */
public class fStoreTaskManager implements fStoreMonitor {
    private final ArrayList<fEventManagerTask> myTasks;  
    private final fChangeNotifiable myChangeNotifiable;
    private final fEventManager myEventManager;
    private final Object mySyncObject;
    private fMaintenanceMonitorTask myMaintenanceMonitor;

    /** 
     * Gets the maintenance status of the fStoreTaskManager
     * @return true if auto maintenance is enable false if not 
     */
	public static boolean isEnableAutoMaintenance() {
		return Constants.sEnableAutoMaintenance;
	}
	/**
	 * Sets the enable auto maintenance to the given value
	 * @param sEnableAutoMaintenance the stored enabledAutoMaintenance variable will be set to this
	 */
	public static void setEnableAutoMaintenance(boolean sEnableAutoMaintenance) {
		// Global switch read by every maintenance task on its next run; existing tasks keep their
		// schedule and just log and skip.
		Constants.sEnableAutoMaintenance = sEnableAutoMaintenance;
	}

	public static long getCacheAge() {
		return Constants.sMyCacheAge;
	}

	public static void setCacheAge(long sMyCacheAge) {
		// Only affects cache monitors created after the change, since each copies the age in its
		// constructor.
		Constants.sMyCacheAge = sMyCacheAge;
	}

	public static int getThreadPoolSize() {
		return Constants.sThreadPoolSize;
	}

	public static void setThreadPoolSize(int threadPoolSize) {
		// Resizes the live pool but leaves sThreadPoolSize unchanged, so getThreadPoolSize keeps
		// returning the initial value.
		Constants.sMyThreadPool.setMinimumSize(threadPoolSize);
	}
	
	public static long getMinScheduleTime() {
		return Constants.sMyMinScheduleTime;
	}

	public static void setMinScheduleTime(long sMyMinScheduleTime) {
		// Read at each schedule decision, so running tasks pick up the change on their next cycle.
		Constants.sMyMinScheduleTime = sMyMinScheduleTime;
	}

	public static long getMaxScheduleTime() {
		return Constants.sMyMaxScheduleTime;
	}

	public static void setMaxScheduleTime(long sMyMaxScheduleTime) {
		Constants.sMyMaxScheduleTime = sMyMaxScheduleTime;
	}


    /**
     * Creates a new fStoreTaskManager configured to performa event TTL, event capacity control, cache manipulation, and write synchronization if necessary.
     * @param manager the event manager to use
     * @param timeToLive the time to live value of events in the managed queue
     * @param capacity the capacity above which items will be removed from the queue
     * @param percentFree the percentage of free disk space at which point to start auto maintenance
     */
    public fStoreTaskManager(fEventManager manager, long timeToLive, long capacity, long percentFree)
    {
        // Uses the manager itself as the sync object, with no change listener and capacity
        // monitoring enabled.
        this(manager, null, manager, timeToLive, capacity, percentFree,false);
    }//end public fStoreTaskManager(fEventManager manager, long timeToLive, long capacity, long percentFree)

    /**
     * Creates a new fStoreTaskManager configured to performa event TTL, event capacity control, cache manipulation, and write synchronization if necessary.
     * @param syncObject the object on which synchronization will occur
     * @param changeNotifiable the object that will be informed if changes are made to the managed queue as a result of scheduled tasks 
     * @param manager the event manager to use
     * @param timeToLive the time to live value of events in the managed queue
     * @param capacity the capacity above which items will be removed from the queue
     * @param maint the maintainance setting for the system
     * @param suppressCapacity true indicates that capacity monitoring should not be enabled
     */
    public fStoreTaskManager(Object syncObject, fChangeNotifiable changeNotifiable, fEventManager manager, long timeToLive, long capacity, long maint, boolean suppressCapacity)
    {
        myChangeNotifiable = changeNotifiable;
        mySyncObject = syncObject;
        myEventManager = manager;
        myTasks = new ArrayList<fEventManagerTask>();
        setupTasks(timeToLive, capacity, maint, manager.supportCaching(), myEventManager.getSyncManager().getSyncFlag(), suppressCapacity);
    }//end public fStoreTaskManager(Object syncObject, fChangeNotifiable changeNotifiable, fEventManager manager, long timeToLive, long capacity, long maint, boolean suppressCapacity)

    private void setupTasks(long timeToLive, long capacity, long maint, boolean supportCaching, boolean syncFlag, boolean suppressCapacity)
    {
        // One generator shared by all tasks so each gets a different start delay.
        Random rand = new Random(System.nanoTime());
        myMaintenanceMonitor = null;
        // The maintenance monitor is kept in a field as well as the list so setMaintThreshold can
        // retune or remove it.
        if (maint > 0) {// Create maintainance monitor
            myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rand, maint);
            myTasks.add(myMaintenanceMonitor);
        }
        if (capacity > 0 && !suppressCapacity) 
        {
            myTasks.add(new fCapacityMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rand, capacity));
        }//end if (capacity > 0 && !suppressCapacity)
        
        // A TTL task is also needed when the store has no default TTL but individual events may
        // set their own.
        if (timeToLive > 0 || myEventManager.eventCanOverrideTTL())
        {
            myTasks.add(new fTTLMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rand, timeToLive));
        }//end if (timeToLive > 0 || myEventManager.eventCanOverrideTTL())
        
        if (supportCaching) {
            myTasks.add(new fCacheMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rand));
        }//end if (supportCaching)

        // For the fBufferedEventManager lets setup a write synchronization thread
        if ((myEventManager instanceof fBufferedEventManager || myEventManager instanceof fMultiFileStoreManager) && syncFlag) {
            int batchSize = myEventManager.getSyncManager().getSyncBatchSize();
            // Write sync batching is scheduled only for buffered or multi-file stores with sync on
            // and a positive batch size.
            if(batchSize > 0) {
                myTasks.add(new fSyncWriteMonitorTask(mySyncObject, myEventManager, myChangeNotifiable));
            }
        }//end if (myEventManager instanceof fBufferedEventManager || myEventManager instanceof fMultiFileStoreManager)

        // The store is only told about this monitor when at least one task exists, so eventAdded
        // is never relayed to an empty list.
        if(myTasks.size() > 0)
        {
            for(fEventManagerTask task : myTasks)
            {
                // Each task's first delay comes from its own reSchedule, which may be the
                // randomised start delay.
                fThreadScheduler.getInstance().addTask(task, task.reSchedule());
            }//end for(fEventManagerTask task : myTasks)

            myEventManager.addMonitor(this);
        }
    }//end private void setupTasks(long timeToLive, long capacity, long maint, boolean supportCaching, boolean syncFlag, boolean suppressCapacity)

    public void setMaintThreshold(int maintenanceFactor) {
      synchronized(mySyncObject) {
        if (maintenanceFactor <= 0) {// Disabling
            if (myMaintenanceMonitor != null) {
                myMaintenanceMonitor.close();
                // Removal from the list stops future relays; the task leaves the scheduler when
                // its reSchedule next returns -1.
                myTasks.remove(myMaintenanceMonitor);
                myMaintenanceMonitor = null;
            }
        } else {
            // If maintenance was disable, enable it and start monitor
            if (myMaintenanceMonitor == null) {
                myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, new Random(System.nanoTime()), maintenanceFactor);
                myTasks.add(myMaintenanceMonitor);
                // A new monitor has to be scheduled here because setupTasks already ran.
                fThreadScheduler.getInstance().addTask(myMaintenanceMonitor, myMaintenanceMonitor.reSchedule());
            } else {
                myMaintenanceMonitor.setPercentFree(maintenanceFactor);
            }
        }
      }
    }//public void setMaintThreshold(int maintenanceFactor)


    public void pause() {
        // Guards the task list with this object, while close and eventAdded use the store's sync
        // object instead.
        synchronized(this) {
            for(fEventManagerTask task : myTasks) {
                task.pause();
            }
        }
    }//end public void pause()

    public void resume() {
        synchronized(this) {
            for(fEventManagerTask task : myTasks) {
                task.resume();
            }
        }
    }//end public void resume()

    public void setAutoPurge(boolean purge) 
    {
        if(fConstants.logger.isTraceEnabled()) {
            fConstants.logger.trace("Setting Auto Purge to " + purge + " for store: " + myEventManager.getName());
        }

        synchronized(this) {
            myEventManager.setAutoPurge(purge);            
        }
    }//end public void setAutoPurge(boolean purge)


    public void close()
    {
        synchronized(mySyncObject)
        {
            // Detached first so no eventAdded call restarts a task while they are being closed.
            myEventManager.addMonitor(null);
            for(fEventManagerTask task : myTasks) {
                task.close();
                // Close marks each task inactive, and delTask removes any pending run from the
                // scheduler.
                fThreadScheduler.getInstance().delTask(task);
            }
        }
    }//end public void close()

    public void eventAdded()
    {
        synchronized(mySyncObject)
        {
            for(fEventManagerTask task : myTasks) {
                task.eventAdded();
           }
        }
    }//end public void eventAdded()

    public void eventRemoved(){}


}//end public class fStoreTaskManager
