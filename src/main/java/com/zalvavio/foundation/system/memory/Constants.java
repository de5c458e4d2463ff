/*
 * Decides once, when the class loads, whether memory mapping is supported on this platform and
 * whether off-heap page swapping and the two debug modes are on, and keeps each answer as a static
 * flag. debugMsg prints and logs only when sDebug is set, while log always logs.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * 
 * Holds the class constants
 * 
 *
 */
public class Constants 
{
	public final static boolean sMappingSupported;
	public final static boolean sEnableSwapping;
	public final static boolean sDebug;
	public final static boolean sValidate;

	static {
		// mapping is not supported on HP-UX, nor on Java 8 on SPARC SunOS
		boolean java8 = false;
		boolean sparc = false;
		boolean sunos = false;
		boolean hpux = false;
		try
		{
			final String OSname = fSystemConfiguration.getProperty("os.name").toLowerCase();
			hpux = OSname.contains("hp-ux");
			sunos = OSname.startsWith("sunos");
			sparc = fSystemConfiguration.getProperty("os.arch").startsWith("sparc");

			// Takes the second dot-separated part of java.version, so "1.8.0" gives 8 and "17.0.1"
			// gives 0. A version with no dot throws; the catch then leaves java8 false, and the OS
			// flags already set keep their values.
			java8 = Integer.parseInt(fSystemConfiguration.getProperty("java.version").split("\\.")[1]) == 8;
		}
		catch (final Exception ex) { }
		
		// Mapping is off on any HP-UX, and on SPARC SunOS only when the version check found 8.
		sMappingSupported = !((java8 && sparc && sunos) || hpux);
		
		// Swapping defaults to on when OffHeapPaging is not configured.
		final boolean enableSwapping = fSystemConfiguration.getBoolean("OffHeapPaging",true);
		if (enableSwapping)
			fConstants.logger.log("Enabling Off Heap memory page swapping");
		else
			fConstants.logger.log("Disabling Off Heap memory page swapping");
		
		sEnableSwapping = enableSwapping;
		sDebug = fEnvironment.isDebugEnabled("MappedMemory"); 
		sValidate = fEnvironment.isDebugEnabled("MemoryValidate"); 
	}
	
	
	public static void debugMsg(String msg)
	{
		if (sDebug)
		{
		    System.err.println("[**** (DEBUG MODE) ****] MappedMemory> " + msg);
		}
		if (sDebug) fConstants.logger.info(msg);
	}
	
	public static void debugMsg(Throwable ex)
	{
		if (sDebug) fConstants.logger.log(ex);
	}
	
	public static void log(String msg)
	{
		fConstants.logger.info("PagedManager> " + msg);
	}
	
	public static void log(Throwable ex)
	{
		fConstants.logger.log(ex);
	}
}
