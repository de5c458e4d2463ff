package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.Arrays;

/**
 * The runtime class is a class used to check the context in which the nirvana library is running
 *
 */
public final class nRuntime extends fRuntime {

	/**
	 * A build whose date equals this stamp counts as a developer build.
	 */
	private static final String sDefaultBuildStamp = "12-Feb-1964";
	
	/**
	 * Static fields initialise in textual order, so this runs before the feature flags. It is
	 * empty on a client.
	 */
	public static String sCoName = getCompanyIdName();

	public static final String sServerName = "Universal Messaging";
	public static final String sAdminName = "Enterprise Manager";
	public static final String sAdminJMSName = "JMS Enterprise Manager";
	public static final String sAdminViewerName  = "Enterprise Viewer";
	public static final String sReleaseDetails = "10.15.0.9.566";
	public static final String sBuildNumber = "Build "+sReleaseDetails;
	public static final String additionalBuildInfo = "release/1015oct2022 Fix ";
	public static final String sBuildDate = "May 18 2023";
	
	// State if this is a developerBuild
	public static final boolean sDevelopersBuild = sBuildDate.equals(sDefaultBuildStamp);
	// Feature flags below are read from the license on a server and always enabled on a client
	// AMQP Driver configuration enable
	public static final boolean sSupportAMQP = !isServer() || getValueAsBoolean("AMQP");
	
	public static final boolean sSupportMQTT = !isServer() || getValueAsBoolean("MQTT");

	public static final boolean sSupportSTOMP = false;

	public static final boolean sSupportServerExtension = false;

	// Max channels available
	public static final long sMaxNoOfChannels = !isServer() ? -1 : getValueAsLong();

	// Enable Disable mixed channel functionality
	public static final boolean sSupportMixedChannels = !isServer() || getValueAsBoolean("MixedChannels");
	
	// Enable Disable reliable channel functionality
	public static final boolean sSupportReliableChannels = !isServer() || getValueAsBoolean("ReliableChannels");

	// Enable Disable persistent channel functionality
	public static final boolean sSupportPersistantChannels = !isServer() || getValueAsBoolean("PersistentChannels");
	
	// Enable Disable plugin functionality
	public static final boolean sSupportPlugins = !isServer() || getValueAsBoolean("Plugins");
	public static final boolean sSupportZones = !isServer() || getValueAsBoolean("Zones");
	// Disable queues (joins)

	public static final boolean sSupportJoins = !isServer() || getValueAsBoolean("Joins");
	// Disable Publish keys
	public static final boolean sSupportPublishKeys = !isServer() || getValueAsBoolean("PublishKeys");
	// Enhanced Admin functionality
	
	public static final boolean sEnhancedAdminFunction = !isServer() || getValueAsBoolean("EnhancedAdmin");

	//Enable Disable state replication
	public static final boolean sEnableClustering = !isServer() || getValueAsBoolean("Clustering");

	// Enable Disable JMX
	public static final boolean sEnableJMX = fSystemConfiguration.getBoolean("ENABLE_JMX", false);
	
	// Enable Disable JMX Operations
	public static final boolean sEnableJMXOperations = false;

	//Enable snoop
	public static final boolean sSupportSnoop =  !isServer() || getValueAsBoolean("Snoop");

	//Enable Policy Server
	public static final boolean sEnablePolicyServer =  !isServer() || getValueAsBoolean("PolicyServer");

	//Enable Cluster Sites
	public static final boolean sEnableClusterSites =  !isServer() || getValueAsBoolean("ClusterSites");

	//Enable Threaded Read functionality
	public static boolean sEnableThreadPooling = true;

	//Enable NIO server functionality
	public static final boolean sEnableNIODrivers = true;
	
	public static final boolean sEnableHTTP_1_1 = true;

	//Web socket support
	public static final boolean sEnableWebSockets = !isServer() || getValueAsBoolean("WebSockets");

	//Enable Comet support
	public static final boolean sEnableNativeComet = !isServer() || getValueAsBoolean("NativeComet");

	//Sync write functionality on the file system is disabled
	public static final boolean sSyncWrites = false;
	
	static final int sHighWaterMark = 3000;
	static final int sLowWaterMark = 1000;
	public static final int sStoreCapacity = 0;	
	public static final int sStoreTTL = 0;

	
	//Added support for pipelining with the cluster
	public static final boolean sSupportClusterEnginePipelining = !isServer() || getValueAsBoolean("ClusterEnginePipelining");

	// Enable Multicast support
	public static final boolean sEnableMulticast = !isServer() || getValueAsBoolean("Multicast");
	
	// Enable shared memory support
	public static final boolean sEnableSHM = !isServer() || getValueAsBoolean("SharedMemory");
	
	// Enable RDMA support
	public static final boolean sEnableRDMA = !isServer() || getValueAsBoolean("RDMA");

	public static final boolean sEnforceReadOnly = fSystemConfiguration.getBoolean("ThrowErrorOnReadOnly", false);
	
	private static final boolean[] setupMask() {
		// Pushes the water marks into the shared connection settings as a side effect of class
		// initialisation.
		fConnectionSettings.setHWMark(sHighWaterMark);
		fConnectionSettings.setLWMark(sLowWaterMark);

		// Every entry defaults to enabled. Only the indices below follow licence flags.
		final boolean[] tmp = new boolean[127];
		Arrays.fill(tmp, true);

		// Join functions
		tmp[25] = sSupportJoins;
		tmp[26] = sSupportJoins;
		tmp[27] = sSupportJoins;
		tmp[29] = sSupportJoins;
		
		// Zone functions
		tmp[30] = sSupportZones;
		tmp[31] = sSupportZones;

		// Plugin function
		tmp[83] = sSupportPlugins;

		//Cluster Support enable
		tmp[102] = nRuntime.sEnableClustering;
		
		//Add the company ID to the runtime class
		fRuntime.sCoName = sCoName;
		return tmp;
	}
	/**
	 * Returns the company id from the license for a server instance
	 * @return the company id on a server, an empty string otherwise
	 */
	private static String getCompanyIdName()
	{
		 if ( !isServer){
		 	return "";
		 }
		 return getLicenseManager().getCompanyId();
	}

	/**
	 * Must stay after the flag fields. Moved above them, setupMask would read their default false
	 * values.
	 */
	private static final boolean[] FunctionMask = setupMask();
	/**
	 * Returns the internal array, so changes made by callers affect every reader.
	 */
	public static boolean[] getFunctionMask(){return FunctionMask;}

	static 
	{
		// Runs after all field initialisers above, so sDevelopersBuild is already set.
		fEnvironment.setIsDeveloperBuild(sDevelopersBuild);
	}

	private static long getValueAsLong(){
		try{
			return getLicenseManager().getValueAsLong("MaxResources");
		}catch ( Exception ex){
			return -1L;
		}
	}
	
	private static boolean getValueAsBoolean( String key){
		try{
			return getLicenseManager().getValueAsBoolean(key);
		}catch( Exception ex){
			return true;
		}
	}
	
	public static void main(String[] args) {
		System.out.println("Universal Build Information:\n\tBuild Identifier:"+sBuildNumber +"\n\t Build Date :"+sBuildDate+"\n");
	}
}
