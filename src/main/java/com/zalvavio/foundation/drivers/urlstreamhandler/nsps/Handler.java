package com.zalvavio.foundation.drivers.urlstreamhandler.nsps;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type nsps://
 */
public class Handler extends UMProtocolHandler
{

}
