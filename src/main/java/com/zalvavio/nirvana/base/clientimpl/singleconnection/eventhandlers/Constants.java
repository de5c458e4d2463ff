/*
 * Holds the package's shared logger, named after the package of nConstants, so every handler here
 * logs under that one name.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.client.nConstants;

class Constants
{
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

}
