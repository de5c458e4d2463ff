/*
 * Writes "HS> "-prefixed messages to the logger named after the client constants' package. The
 * level-taking overloads check canLog first, while the other two always pass their input to the
 * logger.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.client.nConstants;

public class HSLogger {
    private static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
    /**
     * Uses the logger's log method with no level and no canLog check.
     */
    public static void println(String msg) {
        logger.log("HS> " + msg);
    }

    public static void println(fLogLevel level, String s) {
        if(canLog(level))
            logger.report(level, "HS> " + s);
    }

    public static void println(fLogLevel level, String s, Throwable e) {
        if(canLog(level))
            logger.report(level, "HS> " + s, e);
    }

    /**
     * Reports the throwable at TRACE without the prefix and without a canLog check.
     */
    public static void println(Throwable e) {
        logger.report(fLogLevel.TRACE, e);
    }

    public static boolean canLog(fLogLevel level){
        return logger.canLog(level);
    }
}
