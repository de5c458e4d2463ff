package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.base.EnvironmentProperties;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the per-store trace logs of one side (client or server): the folder, the stores
 * traced, the level and the file and folder sizes. The LoggerProvider that writes the logs is
 * created by name from the EVENT_TRACE_LOGGER_PROVIDER_CLASS_SYS_PROP system property (Log4j 2 by
 * default) and is handed this context. If it cannot be created, tracing is disabled and
 * loggerProviderFailure says why.
 */
public abstract class EventTraceLoggerContext {

    /** Default folder of the client's store trace logs */
    public static final String DEFAULT_CLIENT_LOG_PATH = "." + File.separator + "trace";

    /**
     * The provider is loaded by this name only when the system property is unset.
     */
    private static final String DEFAULT_PROVIDER_CLASS = "com.zalvavio.foundation.logger.storelogger.Log4J2LoggerProvider";

    /** Why the logger provider could not be created, null when it was */
    protected String loggerProviderFailure = null;

    private final String side;
    private final LoggerProvider loggerProvider;
    /**
     * Volatile so a path set on one thread is seen by the trace writers on others. The same
     * default applies whichever side is given.
     */
    private volatile String logPath = DEFAULT_CLIENT_LOG_PATH;
    private volatile String enabledStores = null;
    /** Empty means every store */
    private volatile Set<String> enabledStoreNames = Collections.emptySet();

    protected EventTraceLoggerContext(String side) {
        this.side = side;
        // Side is assigned first because a creation failure logs it. The provider gets this object
        // while the subclass constructor has not run yet. The field initialiser of
        // loggerProviderFailure has already run, so a failure recorded here is kept.
        loggerProvider = createLoggerProvider();
    }

    private LoggerProvider createLoggerProvider() {
        String className = System.getProperty(EnvironmentProperties.EVENT_TRACE_LOGGER_PROVIDER_CLASS_SYS_PROP, DEFAULT_PROVIDER_CLASS);
        try {
            // The class needs a public constructor taking EventTraceLoggerContext. Any Throwable
            // is caught, including a missing class, a linkage error and a class that is not a
            // LoggerProvider.
            return (LoggerProvider) Class.forName(className).getConstructor(EventTraceLoggerContext.class).newInstance(this);
        } catch (Throwable t) {
            loggerProviderFailure = "unable to create trace logger provider " + className + ": " + t;
            fConstants.logger.error(side + " event tracing is disabled, " + loggerProviderFailure);
            return new DisabledLoggerProvider();
        }
    }

    LoggerProvider getLoggerProvider() {
        return loggerProvider;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getEnabledStores() {
        return enabledStores;
    }

    /**
     * Names of the stores to trace, comma separated; null or empty traces every store.
     */
    public synchronized void setEnabledStores(String storeCSVstring) {
        // A new set is built and swapped in whole, so isLoggingEnabledForStore never sees a
        // half-filled set. Entries are trimmed and blanks dropped: "a, b,,c" gives {a, b, c}, and
        // " , " gives an empty set, which traces every store.
        Set<String> names = new HashSet<String>();
        if (storeCSVstring != null) {
            for (String name : storeCSVstring.split(",")) {
                if (name.trim().length() > 0) names.add(name.trim());
            }
        }
        enabledStoreNames = names;
        // The raw string is kept as given, including null and spacing, for getEnabledStores.
        enabledStores = storeCSVstring;
    }

    /**
     * True while the level is not OFF and the store is in the enabled list, or the list is empty.
     */
    public boolean isLoggingEnabledForStore(String storeName) {
        // A null store name is never traced, even when the list is empty. The disabled provider
        // always reports OFF, so nothing is traced after a load failure.
        if (storeName == null || loggerProvider.getLogLevel() == StoreLogConfigLevel.OFF) return false;
        // Read once, so the emptiness test and the lookup use the same set.
        Set<String> names = enabledStoreNames;
        return names.isEmpty() || names.contains(storeName);
    }

    /**
     * @throws IllegalStateException when tracing is disabled because the provider failed to load
     */
    public void setLogLevel(StoreLogConfigLevel level) throws IllegalStateException {
        // Non-null only when the disabled provider is in use. Setting a level then throws instead
        // of being silently ignored.
        if (loggerProviderFailure != null) {
            throw new IllegalStateException(loggerProviderFailure);
        }
        loggerProvider.setLogLevel(level);
    }

    /** Size of a single trace log file in MB */
    public int getSingleLogSize() {
        return loggerProvider.getMaxFileSizeMB();
    }

    public void setSingleLogSize(int sizeMB) throws IllegalArgumentException {
        // Zero and negative sizes are rejected here, before they reach the provider.
        if (sizeMB <= 0) throw new IllegalArgumentException("Trace log size must be above 0 MB: " + sizeMB);
        loggerProvider.setMaxFileSizeMB(sizeMB);
    }

    /** Size of the whole trace log folder in MB */
    public int getGlobalLogSize() {
        return loggerProvider.getMaxFolderSizeMB();
    }

    public void setGlobalLogSize(int sizeMB) throws IllegalArgumentException {
        if (sizeMB <= 0) throw new IllegalArgumentException("Trace folder size must be above 0 MB: " + sizeMB);
        loggerProvider.setMaxFolderSizeMB(sizeMB);
    }

    /** Points the store logger at the logger its store should now use, or none */
    public void updateStoreLogger(StoreLoggerImpl storeLogger) {
        loggerProvider.updateStoreLogger(storeLogger);
    }

    public void removeStoreTraceLogger(String storeName) {
        loggerProvider.removeStoreLogger(storeName);
    }

    public static String eidFormat(long eid) {
        return "EID=" + eid;
    }

    public static String eidFormat(long[] eids) {
        return "EIDs=" + Arrays.toString(eids);
    }

    /**
     * Stands in for a provider that failed to load: no store gets a logger.
     */
    private static final class DisabledLoggerProvider implements LoggerProvider {
        /**
         * These sizes are only stored, so the getters return what was last set.
         */
        private int maxFileSizeMB = 10;
        private int maxFolderSizeMB = 1024;

        public Logger getLogger(String name) { return null; }
        public StoreLogConfigLevel getLogLevel() { return StoreLogConfigLevel.OFF; }
        public void setLogLevel(StoreLogConfigLevel logLevel) { }
        public void setMaxFileSizeMB(int size) { maxFileSizeMB = size; }
        public int getMaxFileSizeMB() { return maxFileSizeMB; }
        public void setMaxFolderSizeMB(int size) { maxFolderSizeMB = size; }
        public int getMaxFolderSizeMB() { return maxFolderSizeMB; }
        /**
         * Clears the store's logger object, so the store writes no trace.
         */
        public void updateStoreLogger(StoreLoggerImpl storeLogger) { storeLogger.setLoggerObject(null); }
        public void removeStoreLogger(String name) { }
        public void flush() { }
        public void close() { }
    }
}
