package com.zalvavio.foundation.drivers.urlstreamhandler.nsp;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type nsp://
 */
public class Handler extends UMProtocolHandler
{

}
