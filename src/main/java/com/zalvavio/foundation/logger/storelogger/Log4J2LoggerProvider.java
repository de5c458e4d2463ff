/*
 * Provides per-store trace loggers backed by Log4j2. Each enabled store gets its own logger with a
 * size-triggered rolling file appender in a subfolder of the log path, all built inside one static
 * LoggerContext that starts from a NullConfiguration. getLogger asks the EventTraceLoggerContext
 * whether a store is enabled, then either creates or reuses the Log4j logger or tears it down, and
 * updateStoreLogger pushes the result into a StoreLoggerImpl. Changes to the shared configuration,
 * as well as flush and close, synchronize on one static lock. Level changes hand the logger
 * context its own enabled-store set again.
 */
package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A {@link LoggerProvider} implementation that uses Log4J2 logging infrastructure.
 */
class Log4J2LoggerProvider implements LoggerProvider
{
    private static final boolean USE_SYNC_LOGGER = true;

    /**
     * With immediate flush off, events collect in the 32 KiB appender buffer until it fills or
     * flush() below pushes them to disk.
     */
    private static final boolean IMMEDIATE_FLUSH = false;
    private static final int BUFFER_IO_SIZE = 32 * 1024;
    
    /**
     * These limits are static, so a setter on one provider changes them for every instance; they
     * are read only when getOrCreateStoreTraceLogger builds a new appender.
     */
    private static int maxFilesPerStore = 100;
    private static int maxFileSizeMB = 10;
    private static int maxFolderSizeMB = 1024;
    /**
     * Each line is a bracketed timestamp with milliseconds and time zone, then the bracketed
     * level, then the bracketed message, followed by the line separator.
     */
    private static final String LOG_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss.SSS zzz}][%p][%m]%n";
    
    /**
     * Serializes changes to the shared log4jCtx configuration with the appender walks in flush and
     * close.
     */
    private static final Object loggerConfigLock = new Object();
    
    
    /**
     * Current log level.
     */
    protected Level logLevel = Level.OFF;
    /**
     * Kept in step with logLevel by passing it through fromLog4jLevel, so getLogLevel reports the
     * round-tripped value.
     */
    protected StoreLogConfigLevel externalLogLevel = StoreLogConfigLevel.OFF;
    
    /**
     * Current Logger Context reference.
     */
    protected EventTraceLoggerContext loggerContext;
    
    /**
     * Traces Log4J logging context.
     */
    static final LoggerContext log4jCtx = initLog4JContext();
    

    /**
     * Creates new Trace Logger.
     * @param loggerContext the LoggerContext for trace loggers
     */
    public Log4J2LoggerProvider(EventTraceLoggerContext loggerContext)
    {
        this.loggerContext = loggerContext;
    }

    /**
     * Initialises a new Trace LoggerContext.
     * @return LoggerContext for Trace Logging
     */
    private static LoggerContext initLog4JContext()
    {
        // A NullConfiguration has no appenders and an OFF root, so nothing is written until store
        // loggers are added; a null result is only reported, leaving log4jCtx null.
        final LoggerContext ctx = Configurator.initialize(null, new NullConfiguration());
        if (ctx == null)
        {
            fConstants.logger.error(new Exception("Store Trace Logger's Log4J Context can't be loaded"));
        }

        return ctx;
    }
    
    /**
     * Removes trace Logger from LoggerContext, if loggerName is known by logging context. If it's not known, nothing
     * will happen.
     * @param loggerName the name of the logger to be removed
     */
    private static void removeStoreTraceLoggerFromConfig(String loggerName)
    {
    	// The existence check runs before the lock is taken; for an unknown name, the method
    	// returns without logging anything or touching the configuration.
    	final Configuration cfg = log4jCtx.getConfiguration();
        if (loggerExists(loggerName, cfg))
        {
        	fConstants.logger.log("Rolling trace log files over for " + loggerName);
        	
        	synchronized (loggerConfigLock)
        	{
	            final org.apache.logging.log4j.core.Logger logger = log4jCtx.getLogger(loggerName);
	            final Map<String, Appender> appenders = logger.getAppenders();
	
	            final List<RollingRandomAccessFileAppender> rollingAppenders = 
	                appenders.entrySet().stream()
	                    .map(Map.Entry::getValue)
	                    .filter(RollingRandomAccessFileAppender.class::isInstance)
	                    .map(RollingRandomAccessFileAppender.class::cast)
	                    .collect(Collectors.toList());
	            
	   
    	        for (RollingRandomAccessFileAppender rra: rollingAppenders)
    	        {
    	        	// Rolling over first moves what has been written so far into a numbered zip
    	        	// archive, so the delete below does not remove unarchived events.
    	        	rra.getManager().rollover();
    	        	
    	        	// The appender is detached before its manager is closed, so no event on this
    	        	// logger is routed to a closed stream.
    	        	logger.removeAppender(rra);
    	
    	        	rra.getManager().close();
    	        	
    	        	// Deleting after close means the file handle is released first; the active
    	        	// trace.log left behind by the rollover is removed.
    	        	new File(rra.getFileName()).delete();
    	        }
    	
    	        
    	        // Dropping the LoggerConfig and calling updateLoggers makes Logger objects already
    	        // handed out for this name resolve through the remaining configuration, and lets a
    	        // later lookup build a fresh appender.
    	        cfg.removeLogger(loggerName);
    	        log4jCtx.updateLoggers();
        	}
        }
    }
    
    /**
     * Returns a rolling trace logger for loggerName and store's folderName, with a configured maximum log size per folder.
     * Returned Logger is not necessarily the same instance from call to call.
     * @param loggerName the name of the logger to be retrieved.
     * @param folderName the name of the folder in which log files are written to.
     * @param level logger configuration level
     * @return logger for loggerName
     */
    private static org.apache.logging.log4j.Logger getOrCreateStoreTraceLogger(String loggerName, String folderName, Level level)
    {    	    	
        final Configuration cfg = log4jCtx.getConfiguration();
        if (loggerExists(loggerName, cfg))
        {
            // An existing logger keeps its appender and file limits, and only its level is reset,
            // so size changes made since it was created do not reach it.
            Configurator.setLevel(loggerName, level);
            return log4jCtx.getLogger(loggerName);
        }
        
        synchronized (loggerConfigLock)
        {
        	// Each store writes into its own subfolder, named after the logger, under folderName;
        	// mkdirs leaves existing folders as they are.
        	final File folder = new File(folderName, loggerName);
        	folder.mkdirs();
        
	        // Matches every zip archive at any depth under folderName, across all stores, and
	        // accepts files once their accumulated size passes maxFolderSizeMB, for example
	        // "1024MB" with the default.
	        final IfFileName fnCondition = IfFileName.createNameCondition("**/*.zip", null, IfAccumulatedFileSize.createFileSizeCondition(maxFolderSizeMB + "MB") );
	        // The base path is the shared folderName, links are followed and depth is unlimited,
	        // so one store's rollover can delete archives belonging to other stores; testMode
	        // false means matching files are really deleted.
	        final DeleteAction deleteAction = DeleteAction.createDeleteAction(folderName, true, Integer.MAX_VALUE, false,
	            null, new PathCondition[] { fnCondition }, null, cfg);
	        
	        
	        // withMax caps the %i index in archive names at maxFilesPerStore, so the default gives
	        // trace-1.log.zip up to trace-100.log.zip per store.
	        final DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
	            .withMax(String.valueOf(maxFilesPerStore))
	            .withCustomActions(new Action [] { deleteAction })
	            .build();
	        
	        // Writes folder/trace.log and rolls it when it reaches maxFileSizeMB ("10MB" by
	        // default); the .zip suffix in the file pattern makes Log4j compress each archive.
	        RollingRandomAccessFileAppender fileAppender = RollingRandomAccessFileAppender.newBuilder()
                 .setName(loggerName)
                 .withFileName(folder.getAbsolutePath() + File.separator + "trace.log")
                 .withFilePattern(folder.getAbsolutePath() + File.separator + "trace-%i.log.zip")
                 .withPolicy(SizeBasedTriggeringPolicy.createPolicy(maxFileSizeMB + "MB"))
                 .withAppend(true)
                 .withImmediateFlush(IMMEDIATE_FLUSH)
                 .withBufferSize(BUFFER_IO_SIZE)
                 .setLayout(PatternLayout.newBuilder().withPattern(LOG_PATTERN).build())
                 .withStrategy(strategy)
                 .build();
	        
	        // An appender built by hand must be started before it accepts events.
	        fileAppender.start();
	
	        // additive false keeps events from also reaching the root logger, and the appender
	        // accepts Level.ALL, so the LoggerConfig level alone does the filtering.
	        LoggerConfig cfgLog = new LoggerConfig(loggerName, level, false);
	        cfgLog.addAppender(fileAppender, Level.ALL, null);
	        cfg.addLogger(loggerName, cfgLog);
	        cfg.start();
	        // updateLoggers makes Logger instances already handed out pick up the new
	        // LoggerConfig.
	        log4jCtx.updateLoggers(cfg);
        }
        
        return log4jCtx.getLogger(loggerName);
    }
    
    /**
     * Checks if loggerName is known by LoggerContext.
     * @param loggerName the loggerName to test
     * @return true if loggerName is known by the LoggerContext, otherwise false
     */
    private static boolean loggerExists(String loggerName, final Configuration cfg)
    {
        // A null name never counts as existing, so no map lookup is made with null.
        return (loggerName != null)? cfg.getLoggers().containsKey(loggerName) : false;
    }

    @Override
    public StoreLogConfigLevel getLogLevel()
    {
    	return this.externalLogLevel;
    }
    
    private void setLogLevel(Level level)
    {
        // Only a real change stores the level and hands the enabled stores back to the logger
        // context; setting the same level again does nothing.
        if (!level.equals(this.logLevel))
        {
        	this.logLevel = level;
        	this.externalLogLevel = fromLog4jLevel(logLevel);
        	loggerContext.setEnabledStores(loggerContext.getEnabledStores());
        }
    }
    
    @Override
    public void setLogLevel(StoreLogConfigLevel level)
    {
        // Example: TRACE maps to Level.ALL; if logLevel was OFF it becomes ALL, externalLogLevel
        // becomes TRACE, and the enabled stores are handed back to loggerContext.
        Level l4jLevel = toLog4jLevel(level);

        if (!l4jLevel.equals(this.logLevel))
        {
        	this.logLevel = l4jLevel;
        	this.externalLogLevel = fromLog4jLevel(logLevel);
        	loggerContext.setEnabledStores(loggerContext.getEnabledStores());
        }
    }
    
    @Override
    public final void updateStoreLogger(StoreLoggerImpl storeLogger)
    {
    	if (storeLogger == null)
    	{
    		throw new IllegalArgumentException("StoreLogger must not be null");
    	}

    	// getLogger returns null for a disabled store, after removing its Log4j logger, and a new
    	// wrapper for an enabled one.
    	final Log4J2Logger trl = getLogger(storeLogger.getLoggerName());
        if (trl == null)
        {
            storeLogger.setLoggerObject(null);
        }
        else
        {
        	// Locking the StoreLoggerImpl keeps the compare and the set together; because equals
        	// compares the wrapped Log4j logger, a fresh wrapper around the same logger does not
        	// replace the current one.
        	synchronized (storeLogger)
        	{
                if (!trl.equals(storeLogger.getLoggerObject()))
                {
                	storeLogger.setLoggerObject(trl);
                }
        	}	
        }
    }
    
    @Override
    public final Log4J2Logger getLogger(String loggerName)
    {
        // A disabled store also has any configured Log4j logger removed here, so disabling it
        // releases its files on the next lookup.
        if (!loggerContext.isLoggingEnabledForStore(loggerName))
        {
        	removeStoreLogger(loggerName);
            return null;
        }
        
        // Files go under loggerContext.getLogPath(), and the logger is set to this provider's
        // current logLevel.
        return new Log4J2Logger(getOrCreateStoreTraceLogger(loggerName, loggerContext.getLogPath(), this.logLevel));
    }
    
    @Override
    public void removeStoreLogger(String storeName)
    {
    	removeStoreTraceLoggerFromConfig(storeName);
    }
    
    @Override
    public void flush()
    {
    	synchronized (loggerConfigLock)
    	{
	        // Runs under the config lock, so appenders are not created or removed while their
	        // managers are being flushed.
	        final long start = fTimer.getTicks();
	    	int totalFlushed = 0;
	    	
	        Collection<LoggerConfig> loggerConfigs = log4jCtx.getConfiguration().getLoggers().values();
	        for (LoggerConfig loggerConfig: loggerConfigs)
	        {
	        	for (Appender a: loggerConfig.getAppenders().values())
	        	{
	        		// Only rolling file appenders are flushed and counted; other appender types
	        		// are skipped.
	        		if (a instanceof RollingRandomAccessFileAppender)
	        		{
	        			totalFlushed++;
	        			((RollingRandomAccessFileAppender)a).getManager().flush();
	        		}
	            }
	        }
	        
	        if (fConstants.logger.isWarningEnabled())
	        {
	            long duration = fTimer.getTicks() - start;
	            // Warns only when the tick difference exceeds 5000, and prints that difference
	            // divided by 1000.
	            if (duration > 5000)
	            {
	                fConstants.logger.warn("Trace Logging flush took more then 5 seconds: " + (duration / 1000) + ". " + totalFlushed + " loggers flushed.");
	            }
	        }    	
    	}
    }
    
    @Override
    public void close()
    {
    	synchronized (loggerConfigLock)
    	{
    		// Closes the static context shared by every provider, not just this one.
    		log4jCtx.close();
    	}
    }
    
    private void applyConfigChange()
    {
    	// Dropping to OFF and then back forces two level changes, each handing the enabled stores
    	// back; if the level is already OFF, neither call changes anything. Example: INFO goes to
    	// OFF, then returns to INFO.
    	Level lvl = this.logLevel;
    	setLogLevel(Level.OFF);
		setLogLevel(lvl);
    }

	@Override
    public void setMaxFileSizeMB(int val)
	{
		this.maxFileSizeMB = val;
		applyConfigChange();
	}

	@Override
    public int getMaxFileSizeMB()
	{
		return this.maxFileSizeMB;
	}
	
	@Override
    public void setMaxFolderSizeMB(int val)
	{
		this.maxFolderSizeMB = val;
		applyConfigChange();
	}

	@Override
    public int getMaxFolderSizeMB()
	{
		return this.maxFolderSizeMB;
	}

    
    


    /**
     * Performs conversion of StoreLogConfigLevel to Log4j's Level class. Strictly for internal use.
     * @param level the StoreLogConfigLevel to be converted.
     * @return Log4j Level
     */
    private static Level toLog4jLevel(StoreLogConfigLevel level)
    {
        // TRACE maps to Level.ALL, not to Level.TRACE, and every value other than TRACE and INFO
        // maps to OFF.
        switch (level)
        {
	        case TRACE: 
	        {
				return Level.ALL;
			}
	        case INFO:
	        {
			    return Level.INFO;
			}
	    	case OFF:
	        default:
	        {
			    return Level.OFF;
	        }
        }
    }
    
    private static StoreLogConfigLevel fromLog4jLevel(Level level)
    {
        // Inverse of toLog4jLevel for ALL and INFO; any other Log4j level, such as WARN or TRACE,
        // becomes OFF.
        switch (level.getStandardLevel())
        {
	        case ALL: 
	        {
				return StoreLogConfigLevel.TRACE;
			}
	        case INFO:
	        {
			    return StoreLogConfigLevel.INFO;
			}
	    	case OFF:
	        default:
	        {
			    return StoreLogConfigLevel.OFF;
	        }
        }
    }

    
    
    /**
     * 
     * An implementation of Logger that delegates to Log4j2 logger.
     *
     */
    public class Log4J2Logger implements Logger
    {
    	private final org.apache.logging.log4j.Logger logger;
    	
        /**
         * Creates new Log4j2 logger wrapper.
         * @param logger the Log4j2 logger to delegate to
         */
        Log4J2Logger(org.apache.logging.log4j.Logger logger)
        {
        	// Rejecting null here lets every delegating method call logger without a check.
        	if (logger == null)
        	{
        		throw new IllegalArgumentException("Logger must not be null");
        	}
        	
        	this.logger = logger;
        }
        
        @Override
        public boolean isTraceEnabled()
        {
        	return logger.isTraceEnabled();
        }
        
        @Override
        public boolean isInfoEnabled()
        {
        	return logger.isInfoEnabled();
        }
        
        @Override
        public boolean isWarnEnabled()
        {
        	return logger.isWarnEnabled();
        }
        
        @Override
        public boolean isErrorEnabled()
        {
        	return logger.isErrorEnabled();
        }
        
        @Override
        public boolean isEnabled(StoreLogConfigLevel level)
        {
        	// Uses the provider's mapping, so isEnabled(TRACE) asks about Level.ALL, which holds
        	// only when the logger's level is ALL.
        	return logger.isEnabled(toLog4jLevel(level));
        }
        
        @Override
        public void log(StoreLogConfigLevel priority, String msg)
        {
        	// A TRACE priority logs at Level.ALL, so it passes only when the provider's level is
        	// TRACE.
        	logger.log(toLog4jLevel(priority), msg);
        }
        
        @Override
        public void log(StoreLogConfigLevel priority, String msg, Throwable t)
        {
        	logger.log(toLog4jLevel(priority), msg, t);
        }
        
        @Override
        public void trace(String msg)
        {
        	logger.trace(msg);
        }
        
        @Override
        public void trace(String msg, Throwable t)
        {
        	logger.trace(msg, t);
        }
        
        @Override
        public void info(String msg)
        {
        	logger.info(msg);
        }
        
        @Override
        public void info(String msg, Throwable t)
        {
        	logger.info(msg, t);
        }
        
        @Override
        public void warn(String msg)
        {
        	logger.warn(msg);
        }
        
        @Override
        public void warn(String msg, Throwable t)
        {
        	logger.warn(msg, t);
        }
        
        @Override
        public void warn(Throwable t)
        {
        	logger.warn(t);
        }

        
        @Override
        public void error(String msg)
        {
        	logger.error(msg);
        }
        
        @Override
        public void error(String msg, Throwable t)
        {
        	logger.error(msg, t);
        }
        
        @Override
        public void error(Throwable t)
        {
        	logger.error(t);
        }

		@Override
		public boolean equals(Object obj)
		{
			// Equality rests only on the wrapped Log4j logger, which updateStoreLogger relies on
			// to avoid swapping in an equivalent wrapper.
			if (obj == this) return true;
			if (!(obj instanceof Log4J2Logger)) return false;
			Log4J2Logger other = (Log4J2Logger)obj;
			return logger.equals(other.logger);
		}

		@Override
		public int hashCode()
		{
			final int SEED = 17, PRIME = 31;
			int result = SEED;
			// Derived from the wrapped logger alone, matching equals: 31 * 17 + h gives 527 + h,
			// with int overflow wrapping.
			result = PRIME * result + logger.hashCode();
			return result;
		}
        

    }
}
