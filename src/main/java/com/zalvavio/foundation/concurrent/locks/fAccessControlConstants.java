package com.zalvavio.foundation.concurrent.locks;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Provides system wide constants used by the acess control locks.
 */
public class fAccessControlConstants
{
    /**
     * Read once when the class loads; if the property is set, lock waits spin without parking.
     */
    public static final boolean sEnableSpin = fSystemConfiguration.getProperty("LockSpinLoop") != null;
    /**
     * Park time in nanoseconds, 100000 being 0.1 ms.
     */
    public static final long sLockParkTime = 100000L;
}
