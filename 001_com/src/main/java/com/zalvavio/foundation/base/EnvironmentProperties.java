package com.zalvavio.foundation.base;

import com.zalvavio.foundation.logger.storelogger.StoreLogConfigLevel;

/**
 * Class used for storing the keys for environment variables.
 * 
 */
public class EnvironmentProperties
{
	/**
	 * Private so the class cannot be created; it only holds static keys and defaults.
	 */
	private EnvironmentProperties()	{}	//class should not be instantiated
	
	/**
	 * Unlike the other keys, this one has no dotted prefix.
	 */
	public static final String DEBUG = "debug"; //$NON-NLS-1$
	/**
	 * System Property key for setting number of events per spindle
	 */
	public static final String DEFAULT_EVENTS_PER_SPINDLE_PROP = "com.zallador.um.client.store.EventPerSpindle"; 
	/**
	 * An int default that goes with DEFAULT_EVENTS_PER_SPINDLE_PROP: 50000 events.
	 */
	public static final int DEFAULT_DEFAULT_EVENTS_PER_SPINDLE_PROP = 50000; 
	
	/**
	 * System Property key for setting the log level 
	 */
	public static final String TRACE_STORE_LOG_LEVEL_PROP = "com.zallador.um.client.log.TraceStoreLogLevel"; //$NON-NLS-1$
	/**
	 * Default store log level, store logging is off by default
	 */
	public static final String DEFAULT_TRACE_STORE_LOG_LEVEL_PROP = String.valueOf(StoreLogConfigLevel.OFF);
	/**
	 * System Property key for path to trace logs
	 */
	public static final String TRACE_LOGGER_PATH_PROP = "com.zallador.um.client.log.TraceLoggerPath"; //$NON-NLS-1$
	/**
	 * Comma delimited list of stores that you want to create log files for. Only usable when "com.zallador.um.client.log.TraceStoreLogLevel" is not OFF.
	 */
	public static final String TRACE_STORES_PROP = "com.zallador.um.client.log.TraceStores"; //$NON-NLS-1$
	/**
	 * Size of each log file in bytes.
	 */
	public static final String TRACE_SINGLE_STORE_LOG_SIZE = "com.zallador.um.client.log.TraceStoreLogSize"; //$NON-NLS-1$
	/**
	 * Size of log file in bytes, if a single store log exceeds this amount the whole global log will be cleared.
	 */
	public static final String TRACE_GLOBAL_LOG_SIZE = "com.zallador.um.client.log.TraceFolderLogSize"; //$NON-NLS-1$

	// constants used for generating an event-uid
	/**
	 * Set this property to true to enable generation of UIDs for events published through the client API. By default the the the server will auto-generate UIDs for all events - overriding these UIDs.
	 */
	public static final String GENERATE_EVENT_UID = "com.zallador.um.client.GenerateEventUID";
	/**
	 * System property to turn on/off making the nirvana session thread a daemon
	 */
	public static final String SET_AS_DAEMON = "com.zallador.um.client.connection.reader.daemon"; //$NON-NLS-1$
	/**
	 * Absolute path to SAGLicense.xml file
	 */
	public static final String SAG_CLIENT_LICENSE_PATH = "com.zallador.um.client.SAGLicensePath"; //$NON-NLS-1$
	/**
	 * System Property key for the servers path to trace logs
	 */
	public static final String SERVER_TRACE_LOGGER_PATH_PROP = "com.zallador.um.server.log.TraceLoggerPath"; //$NON-NLS-1$
	/**
	 * Property set in realms property file to configure WMU's default store policy. The JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED policy enables individual event purging for a realm.
	 * Set to true to enable individual event purging, set to false to disable individual event purging.  
	 */
	public static final String JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = "com.zallador.um.server.store.JMSEngineIndividualPurgeEnabled";	
	/**
	 * Property defining the interval in seconds the server will log 
	 * the metered data for each session connected to a realm. Set to 0 to disable the writing of metering logs. 
	 */
	public static final String METERING_INTERVAL_SEC = "com.zallador.um.server.MeteringReportIntervalSec";
	/**
	 * System property used to configure the interval in milliseconds that the Logger will flush its stream to disk.
	 */
	public static final String TRACE_LOG_FLUSH_INTERVAL = "com.zallador.um.log.TraceFlushInterval";
	/**
	 * Default value of the individual purge property, as a string
	 */
	public static final String DEF_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = "true"; //$NON-NLS-1$
	/**
	 * Default setting for individual purge feature
	 */
	public static final boolean DEFAULT_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = true; //$NON-NLS-1$
	/**
	 * System property used to indicate that the binding interface for client realm connections
	 */
	public static final String BINDING_INTERFACE = "BindingInterface"; //$NON-NLS-1$
	
	/**
	 * System property used to enable legacy JAAS authentication at server boot time.
	 */
	public static final String LEGACY_AUTH_ENABLED = "Nirvana.enable.legacy.jaas.auth"; //$NON-NLS-1$
	
	/**
	 * The value of this property is expected to be a class name string.
	 */
	public static final String EVENT_TRACE_LOGGER_PROVIDER_CLASS_SYS_PROP = "com.zallador.um.log.TraceLoggerProviderClass";
	
	/**
	 * Server Health monitor related Properties
	 */
	public static final String SERVER_HEALTH_MONITOR_INTERRVAL 						= "com.zallador.um.server.health.interval";
	/**
	 * These keys share the com.zallador.um.server.health prefix. Every check except cluster state
	 * has a threshold key followed by a max-failures key.
	 */
	public static final String SERVER_HEALTH_MONITOR_CLUSTER_STATE_THRESHOLD 		= "com.zallador.um.server.health.clusterStateThreshold";
	/**
	 * Round-trip check threshold.
	 */
	public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_THRESHOLD 		= "com.zallador.um.server.health.roundTripThreshold";
	/**
	 * Round-trip check failure limit.
	 */
	public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_MAX_FAILURES 	= "com.zallador.um.server.health.roundTripMaxFailures";
	/**
	 * Stalled-tasks check threshold, given as a count.
	 */
	public static final String SERVER_HEALTH_MONITOR_STALLED_TASKS_THRESHOLD 		= "com.zallador.um.server.health.stalledTasksCountThreshold";
	/**
	 * Stalled-tasks check failure limit.
	 */
	public static final String SERVER_HEALTH_MONITOR_STALLED_TASK_MAX_FAILURES 		= "com.zallador.um.server.health.stalledTasksMaxFailures";
	/**
	 * Memory check threshold.
	 */
	public static final String SERVER_HEALTH_MONITOR_MEMORY_THRESHOLD 				= "com.zallador.um.server.health.memoryThreshold";
	/**
	 * Memory check failure limit.
	 */
	public static final String SERVER_HEALTH_MONITOR_MEMORY_MONITOR_MAX_FAILURES 	= "com.zallador.um.server.health.memoryMonitorMaxFailures";
}
