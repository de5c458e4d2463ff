package com.zalvavio.foundation.logger;

/**
 * Built-in defaults. LOGSIZE and LogFileDepth are read once from system properties when the class
 * loads.
 */
public class fLoggerDefaults
{
  /** Default log manager */
  public static final String DEFAULT_LOG_MANAGER = "1";

  /** Default log size in bytes */
  public static final int DEFAULT_LOG_SIZE = Integer.getInteger("LOGSIZE", 100000000);

  /** Embed error level tag default */
  public static final boolean EMBED_TAG = false;
  
  /** Display thread name */
  public static final boolean DISPLAY_THREAD = true;
  
  /** The default logging level */
  @SuppressWarnings("unused")
  public static final fLogLevel MY_LOG_LEVEL = fLogLevel.FATAL;
  
  /**  Default number of files to roll */
  public static final int ROLLED_LOG_FILE_DEPTH = Integer.getInteger("LogFileDepth", 10);

  /** Default log level for the server */
  public static final fLogLevel SERVER_DEFAULT_LOG_LEVEL = fLogLevel.FATAL;
  
    /** Default log level when not running as a server */
  public static final fLogLevel DEFAULT_LOG_LEVEL = fLogLevel.OFF;
}
