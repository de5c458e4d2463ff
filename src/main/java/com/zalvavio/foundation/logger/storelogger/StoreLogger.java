package com.zalvavio.foundation.logger.storelogger;

/**
 * Store-scoped logging API. Each message call carries the name of the store it concerns, so one
 * logger can serve many stores.
 */
public interface StoreLogger {

    boolean isTraceEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void trace(String msg, String storeName);

    void info(String msg, String storeName);

    void warn(String msg, String storeName);

    void error(String msg, String storeName);

    void trace(String msg, String storeName, Throwable th);

    void info(String msg, String storeName, Throwable th);

    void warn(String msg, String storeName, Throwable th);

    void error(String msg, String storeName, Throwable th);

    void warn(Exception ex);

    void error(Exception ex);

    void log(StoreLogConfigLevel level, String msg, String storeName);

    void log(StoreLogConfigLevel level, String msg, String storeName, Throwable th);

    /**
     * The name this logger was created with, which is also used to look up its backend logger.
     */
    String getLoggerName();

    /**
     * Return whether the specified level is enabled.
     *
     * @param level
     *            the log level
     * @return {@code true} if the log level is enabled, {@code false}
     *         otherwise
     */
    boolean isEnabled(StoreLogConfigLevel level);

}
