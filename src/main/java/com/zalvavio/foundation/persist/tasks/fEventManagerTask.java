/*
 * Provides the base for store tasks that run on the shared store-management pool. isActive,
 * isScheduled and isPaused are read and written under the caller-supplied sync object. Subclasses
 * call reSchedule first and treat a negative result as "stop". pause takes a scheduled task off
 * the scheduler, and resume re-adds it using the delay from the subclass's reSchedule.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

public abstract class fEventManagerTask extends fScheduledTask
{
    protected final static long sDefaultScheduleTime = 1000;
    protected final Object mySyncObject;
    protected final fEventManager myManager;
    protected boolean isActive;
    protected boolean isScheduled;
    protected boolean isPaused;
    protected final fChangeNotifiable myChangeNotifiable;
        
    public fEventManagerTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable)
    {
        super(Constants.sMyThreadPool);
        
        mySyncObject = syncObject;
        myChangeNotifiable = changeNotifiable;
        myManager = eventManager;
        isActive = true;
        isScheduled = false;
    }//end public fEventManagerTask(Object syncObject, fEventManager eventManager, fChangeNotifiable changeNotifiable)
        
    public void pause() {
        synchronized(mySyncObject) {
            if (isPaused) return;
            isPaused=true;

            if(isScheduled) {
                // isScheduled is left true so that resume knows to put the task back.
                fThreadScheduler.getInstance().delTask(this);
            }
        }
        // Logging happens outside the lock and runs even when the task was already paused.
        Constants.debug("Paused scheduled task for " + getName());

    }

    public void resume() 
    {
        synchronized(mySyncObject) {
            if (isPaused) {
                isPaused = false;
                if(isScheduled)
                {
                    // reSchedule is dispatched to the subclass, so the resumed delay is the
                    // subclass's current interval.
                    fThreadScheduler.getInstance().addTask(this, reSchedule());
                }
            }
        }

        Constants.debug("Resumed scheduled task for " + getName());
    }

    /**
     * The default does nothing. Subclasses override this to restart themselves after they have
     * stopped rescheduling.
     */
    public void eventAdded() {}
    
    @Override
    public long reSchedule()
    {
        synchronized (mySyncObject)
        {
            if(!isActive)
            {
                isScheduled = false;
                return -1;
            }
            if(!myManager.isActive())
            {
                isScheduled = false;
                return -1;
            }
            // Zero only signals "keep going"; subclasses substitute their own delay.
            return 0;
        }
    }//end public long reSchedule()
    
    public void close()
    {
        synchronized (mySyncObject)
        {
            // Closing just clears the flag. The next execute returns early, and the next
            // reSchedule returns -1.
            isActive = false;
        }
    }//end public void close()
}
