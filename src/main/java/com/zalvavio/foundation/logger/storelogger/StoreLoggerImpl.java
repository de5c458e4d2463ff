/*
 * Wraps a named Logger for store logging: each call drops out when there is no delegate, may add
 * the store and thread names to the message, and forwards it. The delegate is fetched from the
 * context's provider at construction and can be replaced later through setLoggerObject. The
 * setter, the getter and every logging call hold the instance monitor, so a swap never lands
 * partway through a call. The level checks first read the field without the lock, to return false
 * quickly when it is null.
 */
package com.zalvavio.foundation.logger.storelogger;

import java.util.Objects;

public class StoreLoggerImpl implements StoreLogger {

    /**
     * A null delegate turns logging off: every level check returns false and every logging call
     * returns without output.
     */
    private Logger logger;
    private final String loggerName;

    public StoreLoggerImpl(final String name, final EventTraceLoggerContext context) {
        this.loggerName = name;
        // If the provider returns null for this name, the null checks below make every call a
        // no-op until setLoggerObject supplies a delegate.
        logger = context.getLoggerProvider().getLogger(loggerName);
    }

    @Override
    public String getLoggerName() {
        return this.loggerName;
    }

    /**
     * Holds the same monitor as the logging methods, so a call that is already in progress
     * finishes with the old delegate.
     */
    synchronized void setLoggerObject(final Logger loggerToUse) {
        logger = loggerToUse;
    }

    synchronized Logger getLoggerObject() {
        return logger;
    }

    @Override
    public boolean equals(Object d) {
        if (d == this)
            return true;
        if (!(d instanceof StoreLoggerImpl))
            return false;
        final StoreLoggerImpl loggerObject = (StoreLoggerImpl) d;
        // The name is final, so it is compared outside the lock; only the delegate comparison runs
        // under this object's monitor.
        final boolean match = Objects.equals(loggerName, loggerObject.loggerName);
        synchronized (this) {
            return Objects.equals(logger, loggerObject.logger) && match;
        }
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 mixing, where a null name or delegate adds 0. Replacing the
        // delegate changes the hash, so an instance used as a hash key would then hash into a
        // different bucket.
        int hash = 17;
        hash = 31 * hash + (this.loggerName != null ? this.loggerName.hashCode() : 0);
        synchronized (this) {
            hash = 31 * hash + (logger != null ? logger.hashCode() : 0);
            return hash;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        // This unlocked check only speeds up the null case; the locked read below checks again,
        // because setLoggerObject may have changed the field in between.
        if (this.logger == null)
            return false;
        synchronized (this) {
            return logger != null && logger.isTraceEnabled();
        }
    }

    @Override
    public boolean isWarnEnabled() {
        if (this.logger == null)
            return false;
        synchronized (this) {
            return logger != null && logger.isWarnEnabled();
        }
    }

    @Override
    public boolean isInfoEnabled() {
        if (this.logger == null)
            return false;
        synchronized (this) {
            return logger != null && logger.isInfoEnabled();
        }
    }

    @Override
    public boolean isErrorEnabled() {
        if (this.logger == null)
            return false;
        synchronized (this) {
            return logger != null && logger.isErrorEnabled();
        }
    }

    @Override
    public synchronized void trace(final String str, final String storeName) {
        // Every logging method follows this pattern: drop the call when there is no delegate,
        // otherwise format the message and forward it while holding the monitor.
        if (this.logger == null)
            return;
        logger.trace(preFormatTraceMsg(str, storeName));
    }

    @Override
    public synchronized void trace(final String str, final String storeName, final Throwable ex) {
        if (this.logger == null)
            return;
        logger.trace(preFormatTraceMsg(str, storeName), ex);
    }

    @Override
    public synchronized void info(final String str, final String storeName) {
        if (this.logger == null)
            return;
        logger.info(preFormatTraceMsg(str, storeName));
    }

    @Override
    public synchronized void info(final String str, final String storeName, final Throwable ex) {
        if (this.logger == null)
            return;
        logger.info(preFormatTraceMsg(str, storeName), ex);
    }

    @Override
    public synchronized void warn(final String str, final String storeName) {
        if (this.logger == null)
            return;
        logger.warn(preFormatTraceMsg(str, storeName));
    }

    /**
     * The exception-only overloads pass the exception straight through, with no store or thread
     * decoration.
     */
    @Override
    public synchronized void warn(final Exception ex) {
        if (this.logger == null)
            return;
        logger.warn(ex);
    }

    @Override
    public synchronized void warn(final String str, final String storeName, final Throwable ex) {
        if (this.logger == null)
            return;
        logger.warn(preFormatTraceMsg(str, storeName), ex);
    }

    @Override
    public synchronized void error(final Exception ex) {
        if (this.logger == null)
            return;
        logger.error(ex);
    }

    @Override
    public synchronized void error(final String str, final String storeName) {
        if (this.logger == null)
            return;
        logger.error(preFormatTraceMsg(str, storeName));
    }

    @Override
    public synchronized void error(final String str, final String storeName, final Throwable ex) {
        if (this.logger == null)
            return;
        logger.error(preFormatTraceMsg(str, storeName), ex);
    }

    /**
     * Decoration depends only on whether trace is enabled, whatever level the call uses. For
     * example, "opened" for store "orders" on thread "main" becomes "opened][orders][main";
     * otherwise the text is returned unchanged. The callers already hold the monitor, and
     * isTraceEnabled locks it again, which Java's reentrant monitors allow.
     */
    private String preFormatTraceMsg(final String str, final String storeName) {
        if (isTraceEnabled()) {
            return str + "][" + storeName + "][" + Thread.currentThread().getName();
        }
        return str;
    }

    @Override
    public boolean isEnabled(StoreLogConfigLevel level) {
        if (this.logger == null)
            return false;
        synchronized (this) {
            return logger != null && logger.isEnabled(level);
        }
    }

    @Override
    public synchronized void log(StoreLogConfigLevel level, String msg, String storeName) {
        // isEnabled also returns false for a null delegate, and setLoggerObject needs this same
        // monitor, so this.logger stays non-null for the rest of the call.
        if (isEnabled(level)) {
            this.logger.log(level, preFormatTraceMsg(msg, storeName));
        }
    }

    @Override
    public synchronized void log(StoreLogConfigLevel level, String msg, String storeName,
            Throwable th) {
        if (isEnabled(level)) {
            this.logger.log(level, preFormatTraceMsg(msg, storeName), th);
        }
    }


}
