package com.zalvavio.foundation.drivers.urlstreamhandler.nhps;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type nhps://
 */
public class Handler extends UMProtocolHandler
{

}
