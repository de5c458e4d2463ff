package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Static variables used by the Store implementation
 *
 */
public class Constants {

    /**
     * Default page size
     */
    public static int INITIAL_PAGE_SIZE = 512;

    /**
     * Initial number of pages to allocate
     */
    public static int INITIAL_PAGE_ALLOCATION = 100;
    
    /**
    * Length that can be stored per BitSet instance
    */
	public static final int BITSET_SIZE = 4096;
	
    /**
     * <code>true</code> if debugging is enabled for the stores
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("Store");

	/**
     * <code>true</code> if debugging is enabled for the store access
     */
    public static final boolean sDebugAccess = fEnvironment.isDebugEnabled("StoreAccess");

    /**
     * Logs a message with an INFO level
     * 
     * @param s the message to log
     */
    public static void log(String s) {
        // Delegates at INFO so callers that have no level get the same "Store> " prefix as the
        // levelled form.
        log(fLogLevel.INFO, s);
    }

    /**
     * Logs a message with a specified level
     * 
     * @param level the level to use
     * @param s the message
     */
    public static void log(fLogLevel level, String s) {
        // Every store message passes through here, so the "Store> " prefix is what tells store
        // output apart in the shared foundation logger.
        fConstants.logger.report(level, "Store> " + s);
    }

    /**
     * Logs a throwable with an INFO level
     * 
     * @param t the Throwable
     */
    public static void log(Throwable t) {
        // Throwables go to the logger as objects rather than strings, so the stack trace is kept;
        // this overload defaults to INFO.
        log(fLogLevel.INFO, t);
    }

    /**
     * Logs a throwable with a specified level
     * 
     * @param level the level to use
     * @param t the Throwable
     */
    public static void log(fLogLevel level, Throwable t) {
        // No "Store> " prefix is added here, because the throwable is reported as is.
        fConstants.logger.report(level, t);
    }
}
