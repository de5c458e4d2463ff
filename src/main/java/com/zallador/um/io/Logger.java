package com.zallador.um.io;

import com.zalvavio.foundation.fConstants;

/**
 * Log of the transport API, written to the foundation's logger.
 */
public class Logger {

    /**
     * One stateless instance shared by every caller. Both log methods go to fConstants.logger.
     */
    private static final Logger sLogger = new Logger();

    public static Logger getLogger() {
        return sLogger;
    }

    public void log(String message) {
        fConstants.logger.log(message);
    }

    public void log(Throwable t) {
        fConstants.logger.log(t);
    }
}
