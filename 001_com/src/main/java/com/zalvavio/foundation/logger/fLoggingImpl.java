/*
 * Adapts the enum-based fLogging API onto fLogger's integer levels. A static EnumMap translates
 * each fLogLevel to its fLogger constant, and every level method forwards to the matching
 * fLogger.report overload. That overload drops the message when the global level is higher. Level
 * reads and writes go to fLogger's static level, so they act on all loggers, while output,
 * listeners, history and rolling belong to the wrapped fLogger.
 */
package com.zalvavio.foundation.logger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.EnumMap;
import java.util.Map;

class fLoggingImpl implements fLogging
{

	/**
	 * A level absent from this map, or a null level, makes get return null and the intValue()
	 * calls below throw NullPointerException.
	 */
	private static EnumMap<fLogLevel, Integer> logLevelMap = new EnumMap<fLogLevel, Integer>(fLogLevel.class);
	static
	{
		logLevelMap.put(fLogLevel.TRACE, Integer.valueOf(fLogger.sTrace));
		logLevelMap.put(fLogLevel.DEBUG, Integer.valueOf(fLogger.sDebug));
		logLevelMap.put(fLogLevel.INFO, Integer.valueOf(fLogger.sInfo));
		logLevelMap.put(fLogLevel.WARN, Integer.valueOf(fLogger.sWarn));
		logLevelMap.put(fLogLevel.ERROR, Integer.valueOf(fLogger.sError));
		logLevelMap.put(fLogLevel.FATAL, Integer.valueOf(fLogger.sFatal));
		logLevelMap.put(fLogLevel.LOG, Integer.valueOf(fLogger.sLog));
		logLevelMap.put(fLogLevel.OFF, Integer.valueOf(fLogger.sOff)); 
	}

	private final fLogger logger;

	fLoggingImpl(fLogger logger)
	{
		this.logger = logger;
	}
	@Override
	public void trace(String message)
	{
		// raw is false, so the line is prefixed with the time to the millisecond and, depending on
		// fLogger's static flags, the level tag and thread name.
		logger.report(fLogger.sTrace, message, false);
	}

	@Override
	public void trace(String message, Throwable throwable)
	{
		// Writes the message line, then the exception's text, then its stack trace. The stack
		// trace goes straight to the print stream, so history and listeners see only the first two
		// lines.
		logger.report(fLogger.sTrace, message, throwable);
	}

	@Override
	public void trace(Throwable throwable)
	{
		logger.report(fLogger.sTrace, throwable);
	}

	@Override
	public boolean isTraceEnabled()
	{
		// True when the level is at or above the global level and below 7; with a global level of
		// 2, trace (0) is false and warn (3) is true.
		return logger.canLog(fLogger.sTrace);
	}

	@Override
	public void debug(String message)
	{
		logger.report(fLogger.sDebug, message, false);
	}

	@Override
	public void debug(String message, Throwable throwable)
	{
		logger.report(fLogger.sDebug, message, throwable);
	}

	@Override
	public void debug(Throwable throwable)
	{
		logger.report(fLogger.sDebug, throwable);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return logger.canLog(fLogger.sDebug);
	}

	@Override
	public void info(String message)
	{
		logger.report(fLogger.sInfo, message, false);
	}

	@Override
	public void info(String message, Throwable throwable)
	{
		logger.report(fLogger.sInfo, message, throwable);
	}

	@Override
	public void info(Throwable throwable)
	{
		logger.report(fLogger.sInfo, throwable);
	}

	@Override
	public boolean isInfoEnabled()
	{
		return logger.canLog(fLogger.sInfo);
	}

	@Override
	public void warn(String message)
	{
		logger.report(fLogger.sWarn, message, false);
	}

	@Override
	public void warn(String message, Throwable throwable)
	{
		logger.report(fLogger.sWarn, message, throwable);
	}

	@Override
	public void warn(Throwable throwable)
	{
		logger.report(fLogger.sWarn, throwable);
	}

	@Override
	public boolean isWarningEnabled()
	{
		return logger.canLog(fLogger.sWarn);
	}

	@Override
	public void error(String message)
	{
		logger.report(fLogger.sError, message, false);
	}

	@Override
	public void error(String message, Throwable throwable)
	{
		logger.report(fLogger.sError, message, throwable);
	}

	@Override
	public void error(Throwable throwable)
	{
		logger.report(fLogger.sError, throwable);
	}

	@Override
	public boolean isErrorEnabled()
	{
		return logger.canLog(fLogger.sError);
	}

	@Override
	public void fatal(String message)
	{
		logger.report(fLogger.sFatal, message, false);
	}

	@Override
	public void fatal(String message, Throwable throwable)
	{
		logger.report(fLogger.sFatal, message, throwable);
	}

	@Override
	public void fatal(Throwable throwable)
	{
		logger.report(fLogger.sFatal, throwable);
	}

	@Override
	public boolean isFatalEnabled()
	{
		return logger.canLog(fLogger.sFatal);
	}

	@Override
	public void log(String message)
	{
		// Level 6 is the highest reportable level, so these messages are dropped only when the
		// global level is 7 or more.
		logger.report(fLogger.sLog, message, false);
	}

	@Override
	public void log(String message, Throwable throwable)
	{
		logger.report(fLogger.sLog, message, throwable);
	}

	@Override
	public void log(Throwable throwable)
	{
		logger.report(fLogger.sLog, throwable);
	}

	@Override
	public boolean isLogEnabled()
	{
		return logger.canLog(fLogger.sLog);
	}

	@Override
	public void addLogListener(fLogListener listener)
	{
		logger.addListener(listener);
		
	}

	@Override
	public void deleteLogListener(fLogListener listener)
	{
		logger.delListener(listener);
	}

	@Override
	public fLogLevel getLogLevel()
	{
		// Reverse lookup of the global level, e.g. 3 gives WARN; a level outside 0 to 7, which a
		// LOGLEVEL setting can produce, gives null.
		for (Map.Entry<fLogLevel, Integer> entry : logLevelMap.entrySet())
		{
			if (fLogger.getLogLevel() == entry.getValue().intValue())
			{
				return entry.getKey();
			}
		}

		return null;
	}

	@Override
	public boolean canLog(fLogLevel level)
	{
		return logger.canLog(logLevelMap.get(level).intValue());
	}

	@Override
	public void report(fLogLevel level, String message)
	{
		logger.report(logLevelMap.get(level).intValue(), message, false);
	}

	@Override
	public void report(fLogLevel level, String message, Throwable throwable)
	{
		logger.report(logLevelMap.get(level).intValue(), message, throwable);
	}

	@Override
	public void report(fLogLevel level, Throwable throwable)
	{
		logger.report(logLevelMap.get(level).intValue(), throwable);
	}

	@Override
	public String[] getHistory()
	{
		// Returns up to the last 20 formatted lines, newest first.
		return logger.getHistory();
	}

	@Override
	public void close()
	{
		logger.close();
	}

	@Override
	public void clearLogListeners()
	{
		logger.delAllListeners();
	}

	@Override
	public void addRollListener(fLogRollListener listener)
	{
		logger.registerRollListener(listener);
	}

	@Override
	public void deleteRollListener(fLogRollListener listener)
	{
		logger.removeRollListener(listener);
	}

	@Override
	public void clearRollListeners()
	{
		logger.delAllRollListeners();
	}

	@Override
	public void setLogLevel(fLogLevel level)
	{
		// Also reports the change at level 6 through the global log, which is dropped when the new
		// level is OFF.
		fLogger.setLogLevel(logLevelMap.get(level).intValue());
	}

	@Override
	public void rollLog()
	{
		// Does nothing when the wrapped fLogger has no log file attached.
		logger.rollFile();
	}

	public void setOut(PrintStream output)
	{
		logger.setOut(output);
	}

	public void setOut(String output) throws IOException
	{
		// Closes the current output, writing any roll listeners' closing lines and a closed
		// marker. Then opens the file with the current history manager and writes a header line.
		logger.setOutInternal(output);
	}

}
