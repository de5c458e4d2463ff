/*
 * Hands out fLogging instances by name, caching each so the same name returns the same object. The
 * LOG_FRAMEWORK setting picks a Logback or Log4j2 adapter, loaded by reflection, or the built-in
 * fLogger wrapper. If an adapter class cannot be loaded or built, a flag switches this and every
 * later request to the built-in logger. The static helpers apply listener and level changes to
 * every cached logger.
 */
package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class fLoggingFactory {
    /**
     * When null, adapters are loaded through the current thread's context class loader.
     */
    private static ClassLoader myClassLoader;

    public static final String LOG_FRAMEWORK = "LOG_FRAMEWORK";
    public static final String LOGGER_LOGBACK = "LOGBACK";
    public static final String LOGGER_LOG4J2 = "LOG4J2";
    public static final String LOGGER_FLOGGER = "FLOGGER";
    public static final String LOGBACK_ADAPTER_CLASSNAME = "com.zallador.um.extensions.logger.logback.LogbackAdapter";
    public static final String LOG4J2_ADAPTER_CLASSNAME = "com.zallador.um.extensions.logger.log4j2.Log4J2Adapter";
    /**
     * Cache by logger name; broadcasts and history gathering reach only loggers held here.
     */
    private static final Map<String, fLogging> loggerMap = new ConcurrentHashMap<String, fLogging>();
    /**
     * Set by the most recent successful adapter creation and not reset when later requests fall
     * back to fLogger.
     */
    private static boolean isUsingFLogger = true;
    private static boolean isUsingLog4j2 = false;
    /**
     * Once true, no adapter is attempted again for the rest of the process.
     */
    private static boolean missingLogFramework = false;

    public static fLogging getLogger(String name, String logFile){
        return createLogger(name, logFile);
    }

    public static fLogging getLogger(String name){
        return createLogger(name, null);
    }

    public static boolean usingFLogger(){
        return isUsingFLogger;
    }

    public static boolean usingLog4j2(){return isUsingLog4j2;}

    public static void addLogListener(fLogListener listener){
        for(fLogging logger : loggerMap.values())
            logger.addLogListener(listener);
    }

    public static void deleteLogListener(fLogListener listener){
        for(fLogging logger : loggerMap.values())
            logger.deleteLogListener(listener);
    }

    public static void clearLogListener(){
        for(fLogging logger : loggerMap.values())
            logger.clearLogListeners();
    }

    public static void setLogLevel(fLogLevel level){
        for(fLogging logger : loggerMap.values())
            logger.setLogLevel(level);
    }

    public static void restoreInitialConfiguration(){
        for(fLogging logger : loggerMap.values())
            logger.restoreLogLevel();
    }

    public static Collection<fLogging> getLoggers(){return Collections.unmodifiableCollection(loggerMap.values());}

    public static String[] getLogHistory(){
        final List<String> history = new ArrayList<String>();
        for(fLogging logger : loggerMap.values()){
            final String[] loggerHistory = logger.getHistory();
            history.addAll(Arrays.asList(loggerHistory));
        }
        return history.toArray(new String[0]);
    }

    private static fLogging createLogger(String name, String logFile){
        // A cached name returns its logger even if a different logFile is passed now.
        if(loggerMap.containsKey(name)){
            return loggerMap.get(name);
        }

        fLogging logger = null;
        final String loggerType = fSystemConfiguration.getProperty(LOG_FRAMEWORK, LOGGER_FLOGGER);
        if(!missingLogFramework) {

            // Adapters get a default LOGFILE property set before they are built.
            if (loggerType.equalsIgnoreCase(LOGGER_LOGBACK)) {
                setDefaultLogFile();
                logger = instantiateAdapter(LOGBACK_ADAPTER_CLASSNAME, name, loggerType);
                if (logger != null) {
                    isUsingFLogger = false;
                    isUsingLog4j2 = false;
                }
            } else if (loggerType.equalsIgnoreCase(LOGGER_LOG4J2)) {
                setDefaultLogFile();
                logger = instantiateAdapter(LOG4J2_ADAPTER_CLASSNAME, name, loggerType);
                if (logger != null) {
                    isUsingFLogger = false;
                    isUsingLog4j2 = true;
                }
            }
        }

        // Reached for FLOGGER or after any adapter failure; any other LOG_FRAMEWORK value leaves
        // logger null, and nothing is cached.
        if(missingLogFramework || loggerType.equalsIgnoreCase(LOGGER_FLOGGER))
            logger = instantiateFLoggerAdapter(logFile);

        if(logger != null) {
            loggerMap.put(name, logger);
        }

        return logger;
    }

    private static fLogging instantiateFLoggerAdapter(String logFile){
        // Without a file, every such name wraps the shared default fLogger; with a file, names
        // using the same file share one underlying fLogger.
        if(logFile == null)
            return new fLoggingImpl(fLogger.getLog());
        else
            return new fLoggingImpl(fLogger.getInstance(logFile));
    }

    private static fLogging instantiateAdapter(String className, String name, String loggerType){
        fLogging logger = null;

        final Class<? extends fLogging> adapterClass = loadAdapterClass(className);
        if (adapterClass == null)
            return logger;


        try {
            // Adapters must have a constructor that takes the logger name as a String.
            Constructor<?> constructor = adapterClass.getDeclaredConstructor(String.class);
            logger = (fLogging) constructor.newInstance(name);
        } catch (Throwable t){
            System.err.println("Failed to load specified logging framework. Will revert to the default logging framework. You may be missing " + loggerType + " jars.");
            missingLogFramework = true;
        }
        return logger;
    }

    /**
     * Load a logging adapter class.
     *
     * @param className Adapter class to load.
     * @return Adapter class.
     */
    private static Class<? extends fLogging> loadAdapterClass(String className){
        final ClassLoader classLoader;
        if (myClassLoader == null){
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        else {
            classLoader = myClassLoader;
        }

        Class<? extends fLogging> adapterClass = null;

        try {
            adapterClass = classLoader.loadClass(className).asSubclass(fLogging.class);

        } catch (final ClassNotFoundException e) {
            // A missing class sets the fallback flag, and the null result makes instantiateAdapter
            // return null.
            System.err.println("Failed to load specified logging framework. Will revert to the default logging framework. You may be missing the umExtensions jar.");
            missingLogFramework = true;
        }

        return adapterClass;
    }

    /**
     * Sets the classloader to use when instantiating a logging adapter class.
     *
     * @param classLoader The class loader.
     */
    public static void setClassLoader(ClassLoader classLoader) {
        myClassLoader = classLoader;
    }

    private static void setDefaultLogFile(){
        // An existing LOGFILE property is never overwritten.
        if(System.getProperty("LOGFILE") == null) {
            System.setProperty("LOGFILE", fEnvironment.getDataDir() + File.separator + "nirvana.log");
        }
    }

    /**
     * Later getLogger calls build new wrappers, while fLogger's own default and named instances
     * stay as they are.
     */
    public static void clearLoggerMap(){
        loggerMap.clear();
    }
}
