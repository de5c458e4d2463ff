/*
 * Declares the logging API that fLoggingFactory hands out. Each level from trace to log has a
 * message method, a message-plus-throwable method, a throwable method and an enabled check.
 * Level-generic report and canLog calls sit alongside operations for listeners, roll listeners,
 * history, rolling and closing.
 */
package com.zalvavio.foundation.logger;

public interface fLogging
{
	void trace(String message);

	void trace(String message, Throwable throwable);

	void trace(Throwable throwable);

	boolean isTraceEnabled();

	void debug(String message);

	void debug(String message, Throwable throwable);

	void debug(Throwable throwable);

	boolean isDebugEnabled();

	void info(String message);

	void info(String message, Throwable throwable);

	void info(Throwable throwable);

	boolean isInfoEnabled();

	void warn(String message);

	void warn(String message, Throwable throwable);

	void warn(Throwable throwable);

	boolean isWarningEnabled();

	void error(String message);

	void error(String message, Throwable throwable);

	void error(Throwable throwable);

	boolean isErrorEnabled();

	void fatal(String message);

	void fatal(String message, Throwable throwable);

	void fatal(Throwable throwable);

	boolean isFatalEnabled();

	void log(String message);

	void log(String message, Throwable throwable);

	void log(Throwable throwable);

	boolean isLogEnabled();

	fLogLevel getLogLevel();

	boolean canLog(fLogLevel level);

	void report(fLogLevel level, String message);

	void report(fLogLevel level, String message, Throwable throwable);

	void report(fLogLevel level, Throwable throwable);

	void rollLog();

	void addLogListener(fLogListener listener);

	void deleteLogListener(fLogListener listener);

	String[] getHistory();

	void close();

	void clearLogListeners();

	void addRollListener(fLogRollListener listener);

	void deleteRollListener(fLogRollListener listener);

	void clearRollListeners();

	/**
	 * In fLoggingImpl the level is held statically by fLogger, so setting it through any instance
	 * changes the threshold for all of them.
	 */
	void setLogLevel(fLogLevel level);
}
