package com.zalvavio.foundation.base;

import com.zalvavio.foundation.logger.storelogger.StoreLogConfigLevel;

public class EnvironmentProperties {

	
	/**
	 * Private so the class can never be instantiated or subclassed, since it only serves as a
	 * holder for constants reached through the class name.
	 */
	private EnvironmentProperties(){}

	/**
	 * System property to determine whether it is debug mode
	 */
	public final static String  DEBUG = "debug";		
	
	//
	// Client properties 
	//

	/**
	 * System property controlling the events per spindle in persistent stores
	 */
	public static final String DEFAULT_EVENTS_PER_SPINDLE_PROP = "com.zallador.um.client.store.EventPerSpindle";
	
	/**
	 * Default number of events per spindle in persistent stores
	 */
	public static final int DEFAULT_DEFAULT_EVENTS_PER_SPINDLE_PROP = 50000;	
	
	/**
	 * System property defining how deep the logging should go
	 */
	public static final String TRACE_STORE_LOG_LEVEL_PROP = "com.zallador.um.client.log.TraceStoreLogLevel";
	
	/**
	 * Default log level for stores
	 */
	public static final String DEFAULT_TRACE_STORE_LOG_LEVEL_PROP = String.valueOf(StoreLogConfigLevel.OFF);
	
	/**
	 * System property defining the root folder for store logging
	 */
	public static final String TRACE_LOGGER_PATH_PROP = "com.zallador.um.client.log.TraceLoggerPath";

	/**
	 * System property defining which stores to trace
	 */
	public static final String TRACE_STORES_PROP = "com.zallador.um.client.log.TraceStores";

	/**
	 * System property defining the maximum size of a log file
	 */
	public static final String TRACE_SINGLE_STORE_LOG_SIZE = "com.zallador.um.client.log.TraceStoreLogSize";

	/**
	 * System property defining the maximum size of the global log file
	 */
	public static final String TRACE_GLOBAL_LOG_SIZE = "com.zallador.um.client.log.TraceFolderLogSize";

	/**
	 * System property telling the client to generate unique event identifiers
	 */
	public static final String GENERATE_EVENT_UID = "com.zallador.um.client.GenerateEventUID";
	
	/**
	 * System property defining whether the connection reader thread runs as a daemon
	 */
	public static final String SET_AS_DAEMON = "com.zallador.um.client.connection.reader.daemon";
	
	/**
	 * System property defining the path of the client license
	 */
	public static final String                        SAG_CLIENT_LICENSE_PATH                               = "com.zallador.um.client.SAGLicensePath";

	
	//
	// Server properties
	//

	
	/**
	 * System property defining the root folder for server logging
	 */
	public static final String SERVER_TRACE_LOGGER_PATH_PROP = "com.zallador.um.server.log.TraceLoggerPath";
	
	/**
	 * System property setting whether messages should be purged from engine level realm on
	 * a message that is not being delivered too anyone (unknown channel)
	 */
	public static final String JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = "com.zallador.um.server.store.JMSEngineIndividualPurgeEnabled";
	
	/**
	 * The Report interval for server Metering
	 */
	public static final String METERING_INTERVAL_SEC = "com.zallador.um.server.MeteringReportIntervalSec";
	
	/**
	 * System property defining the flush interval of the trace logs
	 */
	public static final String TRACE_LOG_FLUSH_INTERVAL = "com.zallador.um.log.TraceFlushInterval";

	
	/**
	 * Default setting of JMS Engine purge. 
	 */
	public static final String DEF_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = "true";

	/**
	 * True when we need to purge messages from engine level realm on a message that is not being delivered too anyone
	 */
	public static final boolean DEFAULT_JMS_ENGINE_INDIVIDUAL_PURGE_ENABLED = true;

	/**
	 * The XML node indicating which binding interface to use
	 */
	public static final String BINDING_INTERFACE = "BindingInterface";
	
	/**
	 * System property defining the trace logger provider class to use
	 */
	public static final String EVENT_TRACE_LOGGER_PROVIDER_CLASS_SYS_PROP = "com.zallador.um.log.TraceLoggerProviderClass";
	
	/**
	 * Server Health Monitor Interval
	 */
	public static final String SERVER_HEALTH_MONITOR_INTERRVAL = "com.zallador.um.server.health.interval";
	
	/**
	 * Sets the threshold for a cluster state overrun.
	 */
	public static final String SERVER_HEALTH_MONITOR_CLUSTER_STATE_THRESHOLD = "com.zallador.um.server.health.clusterStateThreshold";
	
	/**
	 * Sets the time threshold for an event round trip overrun.
	 */
	public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_THRESHOLD = "com.zallador.um.server.health.roundTripThreshold";
	
	/**
	 * Sets the max. counts of event round trip overruns.
	 * If this number of overruns is met the server will be shotdown.
	 */
	public static final String SERVER_HEALTH_MONITOR_EVENT_ROUNDTRIP_MAX_FAILURES = "com.zallador.um.server.health.roundTripMaxFailures";
	
	/**
	 * Sets the threshold for an stalled tasks overrun.
	 */
	public static final String SERVER_HEALTH_MONITOR_STALLED_TASKS_THRESHOLD = "com.zallador.um.server.health.stalledTasksCountThreshold";
	
	/**
	 * Sets the max. counts of stalled tasks overruns.
	 * If this number of overruns is met the server will be shotdown.
	 */
	public static final String SERVER_HEALTH_MONITOR_STALLED_TASK_MAX_FAILURES = "com.zallador.um.server.health.stalledTasksMaxFailures";
	
	/**
	 * Sets the threshold for an memory overrun.
	 * memoryThreshold defines the percentage of allocated (committed) memory used threshold. 
	 * If this threshold is passed the server enters high memory mode and does cleanup.
	 * If low memory mode is entered again (percentage of allocated (committed) memory used below memoryThreshold)
	 * failure count is set to 0.
	 */
	public static final String SERVER_HEALTH_MONITOR_MEMORY_THRESHOLD = "com.zallador.um.server.health.memoryThreshold";
	
	/**
	 * Sets the max.counts of high memory mode entrances.
	 * If this number of high memory entrances is met the server will be shotdown.
	 */
	public static final String SERVER_HEALTH_MONITOR_MEMORY_MONITOR_MAX_FAILURES = "com.zallador.um.server.health.memoryMonitorMaxFailures";

	/**
	 * Http authentication headers
	 */
	public static final String AUTHENTICATION_HTTP_EXTRA_HEADERS = "com.zallador.um.server.authentication.http.extraHeaders";
	
	/**
	 * Enables simple (username/password) authentication
	 */
	public static final String AUTHENTICATION_SIMPLE_ENABLED = "com.zallador.um.server.authentication.simpleAuthenticationEnabled";
	
	/**
	 * System property enabling or disabling use of a shared thread pool across all connections
	 */
	public static final String USE_SHARED_THREAD_POOL_PROP = "com.zallador.um.client.useSharedThreadPool";
	
	/**
	 * System property defining the maximum size of the shared thread pool across all connections
	 */
	public static final String SHARED_THREAD_POOL_MAX_SIZE_PROP = "com.zallador.um.client.SharedThreadPoolMaxSize";
	
	/**
	 * Default system property defining the maximum size of the shared thread pool across all connections
	 */
	public static final int DEFAULT_SHARED_THREAD_POOL_MAX_SIZE = 5;
	
	/**
	 * System property defining indicating how long an idle thread exists before it's killed (milliseconds)
	 */
	public static final String IDLE_THREAD_TIMEOUT = "com.zallador.um.client.IdleThreadTimeout";
	
	/**
	 * Default system property defining indicating how long an idle thread exists before it's killed (milliseconds)
	 */
	public static final long DEFAULT_IDLE_THREAD_TIMEOUT = 60 * 1000;
	
	/**
	 * System property indicating how long a task exists before it's considered stuck (milliseconds)
	 */
	public static final String STALLED_TASK_WARNING_TIME = "com.zallador.um.client.StalledTaskWarningTime";
	
	/**
	 * Default system property indicating how long a task exists before it's considered stuck (milliseconds)
	 */
	public static final long DEFAULT_STALLED_TASK_WARNING_TIME = 60 * 1000;
	
	/**
	 * System property indicating how many tasks must exists before an error message is reported
	 */
	public static final String PENDING_TASK_ERROR_THRESHOLD = "com.zallador.um.client.PendingTaskErrorThreshold";
	
	/**
	 * Default system property indicating how many tasks must exists before an error message is reported
	 */
	public static final int DEFAULT_PENDING_TASK_ERROR_THRESHOLD = 1000;
	
	/**
	 * System property indicating how many tasks must exists before an warning message is reported
	 */
	public static final String PENDING_TASK_WARNING_THRESHOLD = "com.zallador.um.client.PendingTaskWarningThreshold";
	
	/**
	 * Default system property indicating how many tasks must exists before an warning message is reported
	 */
	public static final int DEFAULT_PENDING_TASK_WARNING_THRESHOLD = 100;
	
	/**
	 * System property indicating number of milliseconds before a Task could be considered slow-moving. For every task that takes longer than that 
	 * time an info message will be logged with time-stamps generated for every executed step. 
	 */
	public static final String SLOW_MOVING_TASKS_TIMEOUT = "com.zallador.um.client.SlowMovingTasksTimeout";
	
	/**
	 * Default system property indicating number of milliseconds before a Task could be considered slow-moving. For every task that takes longer than that 
	 * time an info message will be logged with time-stamps generated for every executed step. 
	 */
	public static final long DEFAULT_SLOW_MOVING_TASKS_TIMEOUT = 5000;
}
