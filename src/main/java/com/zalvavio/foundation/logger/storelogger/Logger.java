/*
 * Package-private set of leveled logging calls: checks for whether each level is on, plus trace,
 * info, warn and error, each with an optional Throwable.
 */
package com.zalvavio.foundation.logger.storelogger;

interface Logger {

    boolean isTraceEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    /**
     * Checks and logs by the store's own StoreLogConfigLevel enum, beside the fixed warn and error
     * methods, which that enum has no values for.
     */
    boolean isEnabled(StoreLogConfigLevel level);

    void log(StoreLogConfigLevel level, String message);

    void log(StoreLogConfigLevel level, String message, Throwable throwable);

    void trace(String message);

    void trace(String message, Throwable throwable);

    void info(String message);

    void info(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void warn(Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);
}
