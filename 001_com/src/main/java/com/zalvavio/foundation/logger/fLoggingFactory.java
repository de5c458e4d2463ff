/*
 * Builds and caches fLogging instances keyed by path, choosing the backend from the LOG_FRAMEWORK
 * setting. Logback or Log4j2 adapters are loaded by class name and built through a String
 * constructor. If loading fails, a static flag makes this call and every later one fall back to
 * fLoggingImpl over fLogger. The cache is checked before any of this, so the first logger created
 * for a path is returned for every later request for it.
 */
package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class fLoggingFactory
{

	private static ClassLoader myClassLoader;

	public static final String LOG_FRAMEWORK = "LOG_FRAMEWORK";
	public static final String LOGGER_LOGBACK = "LOGBACK";
	public static final String LOGGER_LOG4J2 = "LOG4J2";
	public static final String LOGGER_FLOGGER = "FLOGGER";
	
	
	public static final String LOGBACK_ADAPTER_CLASSNAME = "com.zallador.um.extensions.logger.logback.LogbackAdapter";
	public static final String LOG4J2_ADAPTER_CLASSNAME = "com.zallador.um.extensions.logger.log4j2.Log4J2Adapter";

	/**
	 * Keyed only by path, so getLogger(name, type) with a name already cached returns the earlier
	 * logger, whatever the type.
	 */
	private static Map<String, fLogging> loggerMap = new HashMap<String, fLogging>();

	private static boolean isUsingFLogger = true;
	/**
	 * Set once an adapter class or constructor fails and never cleared; after that, createLogger
	 * skips adapters entirely.
	 */
	private static boolean missingLogFramework = false;

	public static fLogging getLogger(String loggerName, String loggerType)
	{
		return createLogger(loggerName, loggerType);
	}

	public static fLogging getLogger(String path)
	{
		return createLogger(path, null);
	}

	public static boolean usingFLogger()
	{
		return isUsingFLogger;
	}

	private static fLogging createLogger(String path, String loggerType)
	{
		if (loggerMap.containsKey(path))
		{
			return loggerMap.get(path);
		}

		fLogging result = null;
		String loggingFramework = fSystemConfiguration.getProperty(LOG_FRAMEWORK, LOGGER_FLOGGER);
		if (!missingLogFramework)
		{
			if (loggingFramework.equalsIgnoreCase(LOGGER_LOGBACK))
			{
				setDefaultLogFile();
				result = instantiateAdapter(LOGBACK_ADAPTER_CLASSNAME, path, loggingFramework);
				if (result != null)
				{
					isUsingFLogger = false;
				}
			}
			else if (loggingFramework.equalsIgnoreCase(LOGGER_LOG4J2))
			{
				setDefaultLogFile();
				result = instantiateAdapter(LOG4J2_ADAPTER_CLASSNAME, path, loggingFramework);
				if (result != null)
				{
					isUsingFLogger = false;
				}
			}
		}

		// Checked after the adapter attempt, so a failure within this same call still yields an
		// fLoggingImpl. A framework value that matches none of the three names leaves result null,
		// which is returned and not cached.
		if (missingLogFramework || (loggingFramework.equalsIgnoreCase(LOGGER_FLOGGER)))
		{
			result = instantiateFLoggerAdapter(loggerType);
		}

		if (result != null)
		{
			loggerMap.put(path, result);
		}
		return result;
	}

	private static fLogging instantiateFLoggerAdapter(String loggerType)
	{
		if (loggerType == null)
		{
			// No type means the shared global fLogger; a type names an fLogger that getInstance
			// creates once per name.
			return new fLoggingImpl(fLogger.getLog());
		}
		return new fLoggingImpl(fLogger.getInstance(loggerType));
	}

	private static fLogging instantiateAdapter(String adaptorClassString, String path, String loggingFramework)
	{
		fLogging result = null;
		Class<? extends fLogging> adapterClass = loadAdapterClass(adaptorClassString);
		if (adapterClass == null)
			return null;

		try
		{
			Constructor<?> ctor = adapterClass.getDeclaredConstructor(String.class);
			result = (fLogging) ctor.newInstance(path);
		}
		catch (Throwable e)
		{
			System.err.println("Failed to load specified logging framework." + " Will revert to the default logging framework."
					+ " You may be missing " + loggingFramework + " jars.");
			missingLogFramework = true;
		}
		return result;
	}

	private static Class<? extends fLogging> loadAdapterClass(String adaptorClassString)
	{

		ClassLoader classLoader;
		// A loader given through setClassLoader takes precedence over the thread's context loader;
		// it only affects paths not yet cached.
		if (myClassLoader == null)
		{
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		else
		{
			classLoader = myClassLoader;
		}

		Class<? extends fLogging> adapter = null;
		try
		{
			adapter = classLoader.loadClass(adaptorClassString).asSubclass(fLogging.class);
		}
		catch (ClassNotFoundException e)
		{
			System.err.println("Failed to load specified logging framework."
					+ " Will revert to the default logging framework." + " You may be missing the umExtensions jar.");
			missingLogFramework = true;
		}
		return adapter;
	}

	public static void setClassLoader(ClassLoader cLoader)
	{
		myClassLoader = cLoader;
	}

	private static void setDefaultLogFile()
	{
		// Fills LOGFILE only when it is unset, so an explicit value wins; fLogger reads this
		// property when it is created without a file name.
		if (System.getProperty("LOGFILE") == null)
		{
			System.setProperty("LOGFILE", fEnvironment.getDataDir() + File.separator + "nirvana.log");
		}
	}
}
