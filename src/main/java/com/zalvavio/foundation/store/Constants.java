/*
 * Holds the store's logger category names, debug flags and sizing defaults, and sends messages to
 * the shared foundation logger with a "Store> " prefix. The overloads without a level log at INFO.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

public class Constants
{
	//******************** Logger Categories ************************//
	
	public static final String STORE = "Store";
	
	/**
	 * Read once when the class is initialised, so later changes to the environment do not alter
	 * this flag.
	 */
	public static final boolean sDebug = fEnvironment.isDebugEnabled(STORE); 
	
	public static final String STORE_ACCESS = "StoreAccess";
	
	public static final boolean sDebugAccess = fEnvironment.isDebugEnabled(STORE_ACCESS);
	
    public static final String DESCRIPTOR_NAME = "descriptor";
	
    public static void log(String log)
	{
		log(	fLogLevel.INFO, log);	
	}
    
    /**
     * Used to log an event to the servers logging mechanism using the store category 
     * 
     */
    public static void log(	fLogLevel level, String string )
	{
		fConstants.logger.report(level, "Store> "+string);
	}
    
    /**
     * Throwables are reported at INFO without the text prefix.
     */
    public static void log(Throwable t)
	{
		log(	fLogLevel.INFO, t);		
	}
    
    public static void log(fLogLevel level, Throwable t)
	{
		fConstants.logger.report(level, t);
	}
    
    /**
     * Not final, so other code may change this default at run time.
     */
    public static int INITIAL_PAGE_SIZE = 512;
    
    public static int INITIAL_PAGE_ALLOCATION = 100;
    
    public static final int BITSET_SIZE = 4096;
}
