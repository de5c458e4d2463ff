/*
 * Holds the shared, mutable timing settings, the worker pool and the logging helpers used by every
 * store task. Tasks read the interval fields each time they schedule, so runtime changes apply to
 * later runs.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;

public class Constants
{        
    // Scheduling intervals are in milliseconds
    protected static long sMyCacheAge = 1000*60;//cache events for 1 min
    protected static long sMyMinScheduleTime = 1000;//scheduler will run every 1 secs
    protected static long sMyMaxScheduleTime = 1000*10;//reload on no changes/low traffic for 10 secs
    protected static int sThreadPoolSize = 4;
    /**
     * The pool is sized from sThreadPoolSize once at class load. Later size changes go through the
     * pool's setMinimumSize, not through this field.
     */
    protected static final fThreadPool sMyThreadPool = new fThreadPool("StoreManagement", sThreadPoolSize);
    protected static boolean sEnableAutoMaintenance = true; // Enable auto maintenance
    
    /**
     * The flag is read once at class load and cannot change afterwards.
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("EventTasks");

    public static void log(String string)
    {
        log(fLogLevel.INFO, string);
    }

    public static void log(fLogLevel info, String string)
    {
        fConstants.logger.report(info, "EvtMgrTasks> " + string);        
    }

    public static void log(Throwable thr)
    {
        log(fLogLevel.INFO, thr);
    }
    public static void log(fLogLevel info, Throwable thr)
    {
        fConstants.logger.report(info, thr);          
    }

    public static void debug(String string) 
    {
        // The flag is checked here as well, so callers may invoke debug without guarding it
        // themselves.
        if (sDebug) log(fLogLevel.INFO, "DEBUG> " + string);
    }
}
