package com.zalvavio.foundation.drivers.urlstreamhandler.nhp;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type nhp://
 */
public class Handler extends UMProtocolHandler
{

}
