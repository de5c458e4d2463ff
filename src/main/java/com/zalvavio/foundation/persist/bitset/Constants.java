/*
 * Holds the shared size constants for the bit set package, including shift counts for fast
 * multiply and divide. It also routes this package's log messages to the shared logger with a
 * common prefix, at WARN level unless a level is given.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

/**
 * Package Constants - Holder for constants
 */
public class Constants
{
    protected static final int BITS_PER_BYTE = Byte.SIZE;
    protected static final int BYTES_PER_LONG = Long.SIZE / Byte.SIZE;
    /**
     * These are shift counts, not sizes: 8 bytes per long is 2^3, 8 bits per byte is 2^3, and 64
     * bits per long is 2^6.
     */
    protected static final int BYTES_PER_LONG_POWER = 3;
    protected static final int BITS_PER_BYTE_POWER = 3;
    protected static final int BITS_PER_LONG_POWER = 6;

    protected static void log(String aLogMessage)
    {
        log(fLogLevel.WARN, aLogMessage);
    }

    protected static void log(Throwable aThrowable)
    {
        log(fLogLevel.WARN, aThrowable);
    }

    protected static void log(fLogLevel aLevel, String aLogMessage)
    {
        fConstants.logger.report(aLevel, "Persistent BitSet> " + aLogMessage);
    }

    protected static void log(fLogLevel aLevel, Throwable aThrowable)
    {
        // The message is logged on its own line with the prefix, and then the throwable itself is
        // reported.
        fConstants.logger.report(aLevel, "Persistent BitSet> " + aThrowable.getMessage());
        fConstants.logger.report(aLevel, aThrowable);
    }

}
