package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;

import java.io.IOException;

/**
 * Periodically syncs the write of the stream
 */
public class fSyncWriteMonitorTask extends fEventManagerTask {
    private static final long sDefaultRescheduleTime = 10;

    /**
     * Constructor
     *
     * @param aSyncObject The object to synchronise on
     * @param aManager The parent event manager
     * @param aChangeNotifiable The change listener
     */
    public fSyncWriteMonitorTask(Object aSyncObject, fEventManager aManager, fChangeNotifiable aChangeNotifiable) {
        super(aSyncObject,aManager, aChangeNotifiable);
    }

    /**
     * Returns the process name
     *
     * @return The process name
     */
    public String getName() {
        return "Store file sync Monitor task for " + myManager.getName();
    }

    /**
     * reschedule thyself
     *
     */
    public long reSchedule() {
        // A negative result from the base class means the task is being stopped, so it is not
        // rescheduled.
        if (super.reSchedule() < 0) {
            return -1;
        }

        // Periodic syncing only runs while a positive sync batch time is configured; zero or less
        // stops the monitor for good.
        if (myManager.getSyncManager().getSyncBatchTime() <= 0) {
            if (Constants.sDebug) {
                Constants.debug("Stopping file sync Monitoring for " + myManager.getName());
            }

            return -1;
        } else {
            return sDefaultRescheduleTime;
        }

    }

    /**
     * Checks the store for syncing of the write
     *
     */
    public void execute() {
        // Only buffered managers are synced, and an empty store is skipped, though the task stays
        // scheduled.
        if ((!isActive) || (!(myManager instanceof fBufferedEventManager)) || myManager.getNoEvents() == 0) {
            return;
        }

        try {
            if (Constants.sDebug) {
                Constants.debug("Calling file sync for " + myManager.getName());
            }

            // The sync holds the shared lock so it cannot interleave with writers that lock the
            // same object.
            synchronized (mySyncObject) {
                myManager.getSyncManager().syncStream(false);
            }

            if (Constants.sDebug) {
                Constants.debug("Completed file sync for " + myManager.getName());
            }
        } catch (IOException e) {
            fConstants.logger.error(e);
            // A failed sync is both logged and reported to the application as a file operation
            // failure, and it is not retried here.
            fBaseApplication.getApplication().fileOperationFailure("Failed to sync on store " + myManager.getName());
        }
    }
}
