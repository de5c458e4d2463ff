package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper;
import com.zalvavio.foundation.drivers.proxy.fAuthFactory;
import com.zalvavio.foundation.filters.fEventRuleConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.logger.storelogger.StoreLogConfigLevel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;

/**
 * The nConstants class is used by the Nirvana Real-time client components 
 * for setting public configuration options.   These should be set early in the code execution
 * and will be used by any new connections that are subsequently created. 
 *
 */
public class nConstants   
{
    /**
     * The logger is named after the package, and isDebugEnabled answers for this logger.
     */
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

    /** Use standard connection write handler */
    public static final int sStandardWriteHandler = 3;
    
    /** Use direct connection write handler */
    public static final int sDirectWriteHandler = 2;
    
    /** Use queued connection write handler */
    public static final int sQueuedWriteHandler = 1;
    
    public static final String MISSED_KEEP_ALIVES = "com.zallador.um.client.missed_keep_alives";

    /** Event id used to signal that the channel has been deleted */
    public static final long CHAN_DELETED_EVENT_ID = -2;
    /**
     * NON_EXISTING_EVENT_ID and START_EVENT_ID share the value -1, so code comparing an id against
     * one of them also matches the other. CHAN_DELETED_EVENT_ID (-2) is the only distinct
     * sentinel.
     */
    static final long NON_EXISTING_EVENT_ID = -1;
    static final long START_EVENT_ID = -1;
    /**
     * -1 is the initial value. This class only stores and returns it; nothing here checks or
     * enforces the limit.
     */
    private static int maxUnackedEvents = -1;
    public static final String HS_RELEASE_VERSION_PARAM = "hsReleaseVersion";
    
    /**
     * Set the desired write handler type for new connection 
     * 
     * @param sMyWriteHandlerType the type of handler required
     */
    static public void setWriteHandlerType(int sMyWriteHandlerType)
    {
        // Only the three handler constants (1, 2 and 3) are accepted. Any other value is dropped
        // silently and the previous handler type stays in force, so a typo never throws.
        switch (sMyWriteHandlerType)
        {
            case sQueuedWriteHandler    :
            case sDirectWriteHandler    :
            case sStandardWriteHandler  :
                // This writes a static shared setting. It only affects connections created after
                // the call, and it changes every one of them in this JVM.
                fConnectionSettings.sMyWriteHandlerType = sMyWriteHandlerType;
                break;
            default:
                // unknown types are ignored
        }
    }    
    
    /**Set if the client should honour/reuse 3rd party cookies received from the RN connected to.
     * If this cookie is honoured, it can then be used during Fail-over to ensure the same RN is reconnected to.
     * @param honour 
     *
     *NOTE : Honouring 3rd party cookies can potentially have security issues.
     */
    static public void honour3rdPartyCookies(boolean honour)
    {
        fConnectionSettings.setHonour3rdPartyCookies(honour);
    }    
    
    /**
     * Get if the client has been configured to honour 3rd party cookies on a failover.
     * @return a boolean.
     */
    static public boolean isHonouring3rdPartyCookies()
    {
        return fConnectionSettings.getHonour3rdPartyCookies();
    }
    /**
     * Get the write handler type configured for new connections 
     * Options:
     * <ul>
     *   <li>sStandardWriteHandler</li>
     *   <li>sDirectWriteHandler</li>
     *   <li>sQueuedWriteHandler</li>
     * </ul>
     */
    static public int getWriteHandlerType()
    {
        return fConnectionSettings.sMyWriteHandlerType;
    }
    
    /**
     * Gets the initial connection timeout. 
     * 
     * @return the initial connection time out in milliseconds
     */
    static public int getInitialConnectionTimeout()
    {
        // All timeout, water-mark, limit and reconnect accessors below hand off to the base
        // nConstants. This class keeps no copy, so both classes always see the same value.
        return com.zalvavio.nirvana.base.nConstants.getInitialConnectionTimeout();
    }
    
    /**
     * Sets the initial connection timeout 
     * 
     * @param aTimeout the new connection timeout in milliseconds
     */
    static public void setInitialConnectionTimeout(int aTimeout)
    {
        com.zalvavio.nirvana.base.nConstants.setInitialConnectionTimeout(aTimeout);
    }
    
    /** 
     * Get the event wait timeout for new subscription
     */
    static public long getEVENTWAIT()
    {
        return com.zalvavio.nirvana.base.nConstants.getEVENTWAIT();
    }
    
    /**
     * Set the desired event wait for new subscriptions in milliseconds
     * 
     * @param lEventWait new event wait for new subscriptions in milliseconds 
     */
    static public void setEVENTWAIT(long lEventWait)
    {
        com.zalvavio.nirvana.base.nConstants.setEVENTWAIT(lEventWait);        
    }
    
    /**
     * has no meaning
     * @deprecated
     * @param lInterval 
     */
    @Deprecated
    static public void setKeepAliveInterval(long lInterval)
    {
    }
    
    /**
     * Gets the keepalive timeout in milliseconds
     * @return 
     */
    static public long getKeepAliveInterval()
    {
        return com.zalvavio.nirvana.base.nConstants.getKeepAliveInterval();
    }
    
    /**
     * The current subscriber low water value in use.
     */
    static public int getSubLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubLowWater();
    }
    
    /**
     * Set the subscriber low water to use for new subscriptions
     * @param pct percentage value
     */
    static public void setSubLowWater(int pct)
    {
        com.zalvavio.nirvana.base.nConstants.setSubLowWater(pct);
    }

    /**
     * The current subscriber high water value in use.
     * @return 
     */
    static public int getSubHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubHighWater();
    }

    /**
     * Set the subscriber high water to use for new subscriptions
     * @param pct percentage value
     */
    static public void setSubHighWater(int pct)
    {
        com.zalvavio.nirvana.base.nConstants.setSubHighWater(pct);
    }
    
    /**
     * get the size of the connection queue to allow before blocking/unblocking
     */
    static public int getConnectionQueueHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueHighWater();
    }
    
    static public void setConnectionQueueHighWater(int iLimit)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueHighWater(iLimit);
    }

    static public int getConnectionQueueLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueLowWater();
    }
    
    static public void setConnectionQueueLowWater(int iLimit)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueLowWater(iLimit);
    }
    
    static public int getConnectionBlockWeighting()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionBlockWeighting();
    }
    
    static public void setConnectionBlockWeighting(int iWeighting)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionBlockWeighting(iWeighting);
    }

    static public void setBlockLimit(int limit)
    {
        com.zalvavio.nirvana.base.nConstants.setBlockLimit(limit);
    }

    static public void setAccessWaitLimit(int v)
    {
        com.zalvavio.nirvana.base.nConstants.setAccessWaitLimit(v);
    }

    static public void setPushWaitLimit(int v)
    {
        com.zalvavio.nirvana.base.nConstants.setPushWaitLimit(v);
    }

    static public int getPushWaitLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getPushWaitLimit();
    }

    static public int getAccessWaitLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getAccessWaitLimit();
    }

    static public int getBlockLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getBlockLimit();
    }
    
    /**
     * Set the current log level of the client lib
     * 
     * @param level new log level to use
     * @see fLogLevel
     */
    static public void setClientLogLevel(int level)
    {
        // The int is mapped through fLogLevel.valueFrom before reaching the factory, so the level
        // is set globally, not per logger.
        fLoggingFactory.setLogLevel(fLogLevel.valueFrom(level));        
    }
    
    /**
     * Shortcut to enable Debug
     * Note : Debug should not be enable in production environments
     * Sets the log level to DEBUG regardless of the argument
     * @param enable ignored
     */
    static public void enableDebug(boolean enable)
    {
         // The argument is ignored, so this can only raise the level to DEBUG. To turn debug off,
         // call setClientLogLevel with a lower level.
         fLoggingFactory.setLogLevel(fLogLevel.DEBUG);
    }
    
    /**
     * A status question as to whether debug logging is enabled.
     * 
     * @return true  = debug enabled false = debug not enabled
     */
    static public boolean isDebugEnabled()
    {
         // This asks the logger obtained at class load for this package's name, not any other
         // logger.
         return logger.isDebugEnabled();
    }
    
    /**
     * Query whether this JVM is configured to attempt reconnect after access change has occured.
     * @return 
     */
    static public boolean attemptReconnectAfterAccessChange()
    {
        return com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked();
    }
    
    /**
     * Configure this JVM is to attempt reconnect after access change has occured.
     * @param aEnabled 
     */
    static public void setReconnectAfterAccessChange(boolean aEnabled)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectAfterACLRevoked(aEnabled);
    }

    /**
     * Query whether this JVM is configured to attempt reconnect straight away
     * @return 
     */
    static public boolean attemptReconnectImmediately()
    {
        return com.zalvavio.nirvana.base.nConstants.getReconnectImmediately();
    }
    
    /**
     * Configure this JVM is to attempt reconnect straight away.
     * @param aEnabled 
     */
    static public void setReconnectImmediately(boolean aEnabled)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectImmediately(aEnabled);
    }
    
    /**
     * Determine the interval between RealmNode reconnection attemps.
     *
     * @return The time in milliseconds
     */
    static public long getReconnectInterval()
    {
        return com.zalvavio.nirvana.base.nConstants.getReconnectInterval();
    }

    /**
     * Manage the interval between RealmNode reconnection attemps.
     *
     * @param lLength the length of time in milliseconds
     */
    static public void setReconnectInterval(long lLength)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectInterval(lLength);
    }
    
    /**
      * Sets the default store capacity
      * @param size  the default store capacity
      */
    static public void setDefaultStoreCapacity(int size)
    {
        // This assigns the shared base field directly with no range check. Any int, including zero
        // or negative, is stored as given.
        com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY = size;
    }

    /**
      * Sets the default store TTL
      * @param lifetime the default store TTL
      */
    static public void setDefaultStoreTTL(int lifetime)
    {
        // This is a direct, unchecked assignment to the shared base field, like the store
        // capacity.
        com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL = lifetime;
    }
 
    /**
     * Set the permitted number of keepalives missed before declaring the connection dead. 
     * @param number number of keepalives
     */
    static public void setPermittedKeepAlivesMissed(int number)
    {
        com.zalvavio.nirvana.base.nConstants.setPermittedKeepAlivesMissed(number);
    }    
    
    /**
     * Set the proxy authenticator helper.
     * @param helper
     */
    static public void setProxyAuthenticatorHelper(nProxyAuthenticatorHelper helper)
    {
        fAuthFactory.setUserAuthenticationCallback(helper);
    }
    
    /**
     * Return existed proxy authenticator helper.
     * @return nProxyAuthenticatorHelper existed proxy authenticator helper.
     */
    static public nProxyAuthenticatorHelper getProxyAuthenticatorHelper()
    {
        // The cast fails with ClassCastException if the stored callback was set through
        // fAuthFactory with some other type. A null callback comes back as null.
        return (nProxyAuthenticatorHelper)fAuthFactory.getUserAuthenticationCallback();
    }
    
    /**
     * Set the certificate alias prefix to use on any future https connection.
     * This must be the valid alias in the key store file.
     * 
     * @param sCertificateAlias alias of the certificate to use
     */
    public static void setCertificateAlias(String sCertificateAlias)
    {
        // The alias is stored as given; null is not rejected here.
        fConnectionSettings.sCertificateAlias = sCertificateAlias;
    }
    
    /**
     * Remove the certificate alias prefix so it is again the default
     *
     */
    public static void resetCertificateAlias()
    {
        fConnectionSettings.sCertificateAlias = "";
    }
    
    /**
     * Set the socket receive buffer size.
     * 
     * @param size socket receive buffer size in bytes
     */
    public static void setSocketReceiveBufferSize(int size)
    {
    	// This is stored on the static default of fDefaultSocketHelper without validation. The
    	// getter below returns exactly what was set.
    	fDefaultSocketHelper.defaultReceiveBufferSize = size;
    }
    
    /**
     * Set the socket send buffer size.
     * 
     * @param size socket send buffer size in bytes
     */
    public static void setSocketSendBufferSize(int size)
    {
    	fDefaultSocketHelper.defaultSendBufferSize = size;
    }
    
    /**
     * @return current setting for socket receive buffer size
     */
    public static int getSocketReceiveBufferSize()
    {
    	return fDefaultSocketHelper.defaultReceiveBufferSize;
    }
    
    /**
     * @return current setting for socket send buffer size
     */
    public static int getSocketSendBufferSize()
    {
    	return fDefaultSocketHelper.defaultSendBufferSize;
    }

	/**
	 * Set the size of the thread reuse queue.
	 * 
	 * @param sMyReuseSize The thread reuse size to use.
	 */
	public static void setThreadReuseQueueSize(int sMyReuseSize)
	{
		// This is assigned straight to the static field on fThread with no range check.
		fThread.sMyReuseSize = sMyReuseSize;
	}
	
	/**
	 * Gets the current size of the thread reuse queue.
	 * 
	 * @return The thread reuse size to use.
	 */
	public static int getThreadReuseQueueSize()
	{
		return fThread.sMyReuseSize;
	}
	
	/**
	 * Sets the maximum number of UM Client unacked events. 
	 * Default value is -1.
	 * @param maxUnacked
	 */
	public static void setMaxUnackedEvents(int maxUnacked)
	{
		maxUnackedEvents = maxUnacked;
	}
	
	/**
	 * Returns the maximum number of UM Client unacked events. 
	 * @return int Returns maxUnackedEvents
	 */
	public static int getMaxUnackedEvents()
	{
		return maxUnackedEvents;
	}
	/**
	 * Sets the enableAutoGC. 
	 * @param enableAutoGC
	 */
	public static void setEnableAutoGC(boolean enableAutoGC)
	{
	    fMemoryManager.getInstance().setEnableGC(enableAutoGC);
	}
	
	/**
	 * Returns whether automatic GC is enabled. 
	 * @return boolean Returns enableAutoGC
	 */
	public static boolean getEnableAutoGC()
	{
	    return fMemoryManager.getInstance().isEnableGC();
	}
	
	public static void setSupportExtendedFiltering(boolean supported)
    {
        fEventRuleConstants.setSupportExtended(supported);
    }

    public static boolean getSupportExtendedFiltering()
    {
        return fEventRuleConstants.canSupportExtended();
    }
    
    /**
     * Sets the store trace options used by the client event trace logger.
     * @param options 
     */
    public static void setTraceStores(String options)
    {
        ClientEventTraceLoggerContext.getInstance().setEnabledStores(options);
    }
    
    public static void setTraceLoggerPath(String traceLogPath) throws nIllegalArgumentException
    {
        // The path is checked before the shared context is touched, so a rejected path leaves the
        // current log path unchanged. The message includes the rejected value.
        if(StringUtils.isEmpty(traceLogPath)){
            throw new nIllegalArgumentException("Provided trace log path cannot be empty : " + traceLogPath);
        }
        
        ClientEventTraceLoggerContext.getInstance().setLogPath (traceLogPath);
    }
    
    /**
     * Set store trace log file folder size.
     * @param globalLogSize
     *            size of log folder in MBytes.
     */
    public static void setTraceFolderLogSize(int globalLogSize)
            throws nIllegalArgumentException
    {
        ClientEventTraceLoggerContext ctxt = ClientEventTraceLoggerContext
                .getInstance();

        // The setter runs only when the size differs from the current one. Passing the value
        // already in force never reaches validation and never throws.
        if (globalLogSize != ctxt.getGlobalLogSize())
        {
            try
            {
                ctxt.setGlobalLogSize(globalLogSize);
            } catch (IllegalArgumentException e)
            {
                // The unchecked rejection from the context becomes the declared checked exception.
                // The message and the original cause are kept, so callers must handle invalid
                // sizes.
                throw new nIllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     * Set trace log file size. 
     * @param logSize
     *            size of a single event trace log file in MB.
     */
    public static void setTraceStoreLogSize(int logSize)
            throws nIllegalArgumentException
    {
        ClientEventTraceLoggerContext ctxt = ClientEventTraceLoggerContext
                .getInstance();

        // Same pattern as the folder size. An unchanged value skips the setter and its validation
        // entirely.
        if (logSize != ctxt.getSingleLogSize())
        {
            try
            {
                ctxt.setSingleLogSize(logSize);
            } catch (IllegalArgumentException e)
            {
                throw new nIllegalArgumentException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Set store trace log level which would decide which event info would be written into trace log. 
     * @param logLevel the store trace log level
     */
    public static void setTraceStoreLogLevel(StoreLogConfigLevel logLevel) throws IllegalStateException
    {
        // IllegalStateException from the context propagates unchanged; it is not wrapped like the
        // size setters' errors.
        ClientEventTraceLoggerContext.getInstance().setLogLevel(logLevel);
    }
}
