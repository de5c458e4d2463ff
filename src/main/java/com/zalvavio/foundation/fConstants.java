package com.zalvavio.foundation;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Class for holding some constants
 */
public class fConstants 
{
    /** The default directory to use when storing stuff */
    public static final String dataDirectory = "data";
    
    /** The logger for all fEnterprise */
    public static final fLogging logger = fLoggingFactory.getLogger(fConstants.class.getPackage().getName());

    /** Server side logging flag */
    public static final String LOGGING_SIDE_SERVER = "Server";
    
    /** Client side logging flag */
    public static final String LOGGING_SIDE_CLIENT = "Client";
    
    /** Treat unset protobuf fields as null */
    public static boolean treatUnsetProtobufFieldsAsNull = false;
}
