/*
 * Watches free space on the volume that holds a given root path, as a task that the shared
 * fThreadScheduler runs again and again. Creating an instance checks the JVM version and that the
 * path exists, then registers the task. Each run compares usable space with a fixed byte floor and
 * then with a percentage threshold. The static settings are shared by every instance and are read
 * again on each run, so changes take effect on the next one.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.File;
import java.io.IOException;

public class fFileSpaceMonitoring  extends fScheduledTask{
    /**
     * The expression 500*1024*1024 is worked out in int arithmetic as 524,288,000, which fits in
     * an int, and is then widened to long.
     */
    private static final long THRESHOLD_FREE_SPACE = 500*1024*1024; //500MB
    /**
     * Read once when the class loads, with scanning on by default. Later calls to enableDiskScan
     * overwrite it for all instances.
     */
    private static boolean enableDiskScan = fSystemConfiguration.getBoolean(fEnvironmentProperties.DISK_USAGE_SCAN_ENABLE, fEnvironmentProperties.DEFAULT_DISK_USAGE_SCAN_ENABLE);
    private static int freeDiskSpaceThreshold = 5;
    /**
     * Passed to the scheduler when a task is registered, and returned by reSchedule after each
     * run. The unit is the one the scheduler uses.
     */
    private static long scanTime = 1000L;
    private final File myRootPath;

    /**
     * Returns the time period before it runs again
     */
    public static long getScanTime() {return scanTime;}
    /**
     * Sets the time period before it runs again
     */
    public static void setScanTime(long pScanTime) {
        scanTime=pScanTime;
    }
    /**
     * Whether disk monitoring is enabled
     */
    public static boolean isDiskScanEnable(){return enableDiskScan;}

    /**
     * Enable/disable disk monitoring
     */
    public static void enableDiskScan(boolean pScan){enableDiskScan=fSystemConfiguration.getBoolean(fEnvironmentProperties.DISK_USAGE_SCAN_ENABLE, pScan);}
    /**
     * Gets the warning threshold percentage for the disk space
     */
    public static int getFreeSpacePercentageWarning() { return freeDiskSpaceThreshold;}
    /**
     * Sets the warning threshold percentage for the disk space
     */
    public static void setFreeSpacePercentageWarning(int pFreeSpace) { freeDiskSpaceThreshold=pFreeSpace; }


    /**
     * Throws IOException on a JVM older than 1.6, whose File class lacks the space methods, or
     * when the root path does not exist. The task is registered even when scanning is disabled, so
     * enabling it later starts the checks without building a new instance.
     */
    public fFileSpaceMonitoring(File rootPath) throws IOException {
        if (fJDKHelperBase.getVersionAsFloat() < 1.6) {
            fConstants.logger.warn("Unable to monitor free space on disk the JVM does not support the API");
            throw new IOException("Unable to monitor free space on disk the JVM does not support the API");
        }
        myRootPath=rootPath;
        if (!myRootPath.exists()) {
            fConstants.logger.warn("Unable to monitor free space on disk since root path does not exist");
            throw new IOException("Unable to monitor free space on disk since root path does not exist");
        }
        if(enableDiskScan){
        fConstants.logger.warn("Startup> Starting free space monitoring for "+rootPath.getAbsolutePath());
        }else{
            fConstants.logger.warn("Startup> Disabling free space monitoring for "+rootPath.getAbsolutePath());
        }
        fThreadScheduler.getInstance().addTask(this, scanTime);
    }

    @Override
    public String getName() {
        return "Disk Space Monitor task for "+myRootPath;
    }

    @Override
    public void execute() {
        // A disabled task still runs on schedule, but returns at once.
        if(!enableDiskScan){return;}
        long free = myRootPath.getUsableSpace();
        long total = myRootPath.getTotalSpace();
        // Integer division rounds down. For example, 1 GiB free of 50 GiB gives
        // 107374182400/53687091200 = 2.
        long percent = (100*free)/total;
        // The byte floor is checked first and is the only case that reports to the application.
        // For example, with 400 MB free the application is told whatever the percentage is, while
        // with 1 GiB free at 2% only an error is logged.
        if (free <= THRESHOLD_FREE_SPACE) {
            fConstants.logger.error("Free Space has reduced below warning threshold:" + THRESHOLD_FREE_SPACE + "."
					+ "Current free space " + percent + "%, Total Space " + total + " Free Space " + free);
			fBaseApplication.getApplication()
					.diskSpaceError("Free Space has reduced below warning threshold:" + THRESHOLD_FREE_SPACE + "."
							+ "Current free space " + percent + "%, Total Space " + total + " Free Space " + free);
        }else if (percent <= freeDiskSpaceThreshold) {
			fConstants.logger.error("Free Space has reduced below warning threshold:" + freeDiskSpaceThreshold
					+ "% Current free space " + percent + "%, Total Space " + total + " Free Space " + free);
        }
    }

    @Override
    public long reSchedule() {
        // Reads the current scanTime, so a call to setScanTime changes the interval from the next
        // scheduling onward.
        return scanTime;
    }
}
