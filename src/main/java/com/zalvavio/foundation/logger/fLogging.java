/*
 * Defines the logging operations callers use whatever the backend: a message, an exception or both
 * at each level, checks on whether a level is on, and control of the level, listeners, history and
 * log rolling.
 */
package com.zalvavio.foundation.logger;

public interface fLogging {
    //Log level methods
    void trace(String text);
    void trace(String text, Throwable e);
    void trace(Throwable e);
    boolean isTraceEnabled();

    void debug(String text);
    void debug(String text, Throwable e);
    void debug(Throwable e);
    boolean isDebugEnabled();

    void info(String text);
    void info(String text, Throwable e);
    void info(Throwable e);
    boolean isInfoEnabled();

    void warn(String text);
    void warn(String text, Throwable e);
    void warn(Throwable e);
    boolean isWarningEnabled();

    void error(String text);
    void error(String text, Throwable e);
    void error(Throwable e);
    boolean isErrorEnabled();

    void fatal(String text);
    void fatal(String text, Throwable e);
    void fatal(Throwable e);
    boolean isFatalEnabled();

    void log(String text);
    void log(String text, Throwable e);
    void log(Throwable e);
    boolean isLogEnabled();

    //General logging methods
    fLogLevel getLogLevel();
    /**
     * Level checks let callers skip building messages that would be filtered out.
     */
    boolean canLog(fLogLevel level);
    void report(fLogLevel level, String text);
    void report(fLogLevel level, String text, Throwable e);
    void report(fLogLevel level, Throwable e);
    void rollLog();
    void addLogListener(fLogListener listener);
    void deleteLogListener(fLogListener listener);
    String[] getHistory();
    void close();
    void clearLogListeners();
    void addRollListener(fLogRollListener listener);
    void deleteRollListener(fLogRollListener listener);
    void clearRollListeners();
    void setLogLevel(fLogLevel level);
    /**
     * fLoggingFactory.restoreInitialConfiguration calls this on every registered logger.
     */
    void restoreLogLevel();

}
