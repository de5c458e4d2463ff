/*
 * Holds the event handlers' shared logger, named after the package of the client nConstants class
 * rather than this one.
 */
package com.zalvavio.nirvana.base.clientimpl.eventhandlers;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.client.nConstants;

class Constants
{
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
