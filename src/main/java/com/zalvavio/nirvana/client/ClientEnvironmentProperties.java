/*
 * Collects configuration key names for the client, each paired with a DEFAULT_ constant of
 * matching type, covering compression, dictionary cloning, multiplexing, queue window and peek
 * batch sizes, and idle-thread and task-monitoring limits. Only the names and fallback values are
 * defined here; nothing in this class reads them.
 */
package com.zalvavio.nirvana.client;

public class ClientEnvironmentProperties
{
    public static final String NIRVANA_COMPRESSION_ENABLE = "Nirvana_EnableCompression";
    public static final boolean DEFAULT_NIRVANA_COMPRESSION_ENABLE = false;

    public static final String NIRVANA_COMPRESSION_THRESHOLD = "Nirvana_CompressionThreshold";
    public static final int DEFAULT_NIRVANA_COMPRESSION_THRESHOLD = 1000;
    
    public static final String NIRVANA_CLONE_DICTIONARY = "NirvanaCloneDictionary";
    public static final boolean DEFAULT_NIRVANA_CLONE_DICTIONARY = false;

    public static final String ENABLE_MULTIPLEXED = "EnableMultiplexed";
    public static final boolean DEFAULT_ENABLE_MULTIPLEXED = true;
    
    /**
     * Unlike the other keys, the two queue keys are spelled the same as their constant names.
     */
    public static final String QUEUE_WINDOW_SIZE = "QUEUE_WINDOW_SIZE";
    public static final int DEFAULT_QUEUE_WINDOW_SIZE = 10;

    public static final String QUEUE_PEEK_BATCH_SIZE = "QUEUE_PEEK_BATCH_SIZE";
    public static final int DEFAULT_QUEUE_PEEK_BATCH_SIZE = 1;
    
    public static final String IDLE_THREAD_TIMEOUT = "com.zallador.um.client.IdleThreadTimeout";
    /**
     * The timing defaults are in milliseconds: 60000 is one minute, and the slow-moving default of
     * 5000 is five seconds.
     */
    public static final long DEFAULT_IDLE_THREAD_TIMEOUT = 60000; //ms
    
    public static final String STALLED_TASK_WARNING_TIME = "com.zallador.um.client.StalledTaskWarningTime";
    public static final long DEFAULT_STALLED_TASK_WARNING_TIME = 60000; //ms
    
    public static final String PENDING_TASK_ERROR_THRESHOLD = "com.zallador.um.client.PendingTaskErrorThreshold";
    /**
     * This error default of 1000 is ten times the warning default of 100 below.
     */
    public static final int DEFAULT_PENDING_TASK_ERROR_THRESHOLD = 1000;
    
    public static final String PENDING_TASK_WARNING_THRESHOLD = "com.zallador.um.client.PendingTaskWarningThreshold";
    public static final int DEFAULT_PENDING_TASK_WARNING_THRESHOLD = 100;

    public static final String SLOW_MOVING_TASKS_TIMEOUT = "com.zallador.um.client.SlowMovingTasksTimeout";
    public static final long DEFAULT_SLOW_MOVING_TASKS_TIMEOUT = 5000; //ms
}
