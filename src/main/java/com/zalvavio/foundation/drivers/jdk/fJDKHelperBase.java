package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Base class that loads the Unsafe support without initialising the entire fJDKHelper
 */
public class fJDKHelperBase {

	/**
	 * Matched as a substring of the lower-cased VM vendor. A match overrides the version check
	 * entirely and selects the "ibm" helper package.
	 */
	public static final String sIBMIdentifier = "ibm";
	private static String[] sSupported = {"1.5", "1.6", "1.7", "1.8", "1.9", sIBMIdentifier};
	/**
	 * The value must have the form "d.d" because validateVersion turns its first three characters
	 * into a package name; "1.7" becomes "v1_7".
	 */
	private static final String sDefaultVersion  = "1.7"; // Default to Java 7 generally
	protected static fUnSafe myUnSafe;
	static {
		setup();
	}
	
    /**
     * This runs in the static initialiser of the base class, so the Unsafe helper is ready without
     * the heavier fJDKHelper set-up.
     */
    private static void setup()
    {
		String jdkVersion = getVersion();
		try
		{
			loadUnSafeSupport(jdkVersion);
		}
		catch (Exception e)
		{
			System.out.println("Failed to load the Unsafe utility due to: " + e.getMessage());
		}

		
    }
	/**
	 * Returns the helper package version for the running JVM, falling back to the default version
	 * @return the java version
	 */
	public static String getVersion()
	{
		String jdkVersion = fSystemConfiguration.getProperty("java.version");
		String vendor = fSystemConfiguration.getProperty("java.vm.vendor");
		if (vendor == null)
		{
			vendor = fSystemConfiguration.getProperty("java.vendor");
		}
		// The fallback property can also be null, and then this throws NullPointerException.
		if (vendor.toLowerCase().contains(sIBMIdentifier)) {
			return sIBMIdentifier;
		}
		
		boolean isSupported = false;
		for (int i = 0; i < sSupported.length; i++)
		{
			// This is a prefix match, so "1.8.0_292" matches "1.8". It also means "10.0.1" matches
			// nothing and falls to null here.
			if ( jdkVersion.startsWith(sSupported[i]) )
			{
				isSupported = true;
			}
		}
		
		// not supported so skip
		if ( ! isSupported )
		{
			jdkVersion = null;
		}
		else
		{
			String toTest = jdkVersion.substring(0, 3);
			
			// might be larger than 1.9 then default to 1.7
			try
			{
				// For example, "1.9" parses as 1.9, giving the integer 19, which is not above 19.
				// Only the prefixes of 1.x releases can reach here, so this rarely triggers.
				if ((int) (Float.parseFloat(toTest) * 10) > 19)
				{
					jdkVersion = sDefaultVersion; // Default to Java 7 generally
				}
			}
			catch (Throwable e)
			{
				// ignored 
			}
			
			// special case
			if ( jdkVersion.startsWith("1.4.1"))
			{
				jdkVersion = "v1_4_1";
			}
			else
			{
				// This maps "1.8.0_292" to "1.8", and then to "v1_8".
				jdkVersion = jdkVersion.substring(0,3);	
				if ( jdkVersion.charAt(1) == '.')
				{
					jdkVersion = "v" + jdkVersion.charAt(0) + "_" + jdkVersion.charAt(2);
				}
			}
		}
		
		// This guarantees a non-null result: both null and an unknown package map to the default
		// "v1_7".
		jdkVersion = validateVersion(jdkVersion);
		return jdkVersion;
	}
	
	
	public static float getVersionAsFloat()
	{
		// This goes through fJDKHelper, so calling it triggers that class's full static
		// initialisation.
		String ver = fJDKHelper.getVersion();
		if (ver.equals(sIBMIdentifier))
		{
			ver = fSystemConfiguration.getProperty("java.version");
			for (int i = 0; i < sSupported.length; i++)
			{
				if ( ver.startsWith(sSupported[i]) )
				{
					// For IBM VMs the number comes from the matching sSupported prefix; "1.8.x"
					// gives 1.8.
					return Float.parseFloat(sSupported[i]);
				}
			}
		}
	    float result = 0;
	    
		try
		{
			// This reverses the package name, for example "v1_7" becomes "1.7" and then 1.7f. Any
			// unparsable text gives 0.
			if (ver.startsWith("v"))
			{
				ver = ver.substring(1);
			}
			// handle formats like 1_5
			if (ver.contains("_"))
			{
				ver = ver.replace("_", ".");
			}
		    result = Float.parseFloat(ver);
		}
		catch (NumberFormatException nfe) {
		    result = 0;
		}
		
	    return result;
	}
	
	/**
	 * Validate and change version if not currently supported
	 * @param jdkVersion current java version
	 * @return updated java version
	 */
	private static String validateVersion(String jdkVersion)
	{
		String newVersion = jdkVersion;
		if ( jdkVersion == null )
		{
			newVersion = sDefaultVersion.substring(0,3);	// Default to Java 7 generally
			if ( newVersion.charAt(1) == '.')
			{
				newVersion = "v" + newVersion.charAt(0) + "_" + newVersion.charAt(2);
			}
		}
		else
		{
			String className = "com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fURLHelper";
			try
			{
				// A version counts as supported only if its fURLHelper class is on the class path.
				// Otherwise the default package is used.
				Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				newVersion = sDefaultVersion.substring(0,3);	// Default to Java 7 generally	
				if ( newVersion.charAt(1) == '.')
				{
					newVersion = "v" + newVersion.charAt(0) + "_" + newVersion.charAt(2);
				}
			}
		}
		return newVersion;
	}
    
	
	/**
	 * Load sun.misc.UnSafe across version 
	 * 
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
    private static void loadUnSafeSupport(String jdkVersion) throws Exception
	{
		// getVersion never returns null, so in practice every version reaches Class.forName. A
		// missing fUnSafeImpl is reported by setup.
		if ( jdkVersion == null )
		{
			return;
		}
		
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fUnSafeImpl");
		if ( environmentHelper != null)
		{
			// only do this if its a instance of fUnSafe
			Object instance = environmentHelper.newInstance();
			if ( instance instanceof fUnSafe)
			{
					myUnSafe = (fUnSafe) instance; 
			}
		}
	}
	
	public static fUnSafe getUnsafe()
	{
		return myUnSafe;
	}
	
}
