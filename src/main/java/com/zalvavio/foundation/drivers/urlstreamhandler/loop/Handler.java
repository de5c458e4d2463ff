package com.zalvavio.foundation.drivers.urlstreamhandler.loop;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type loop://
 */
public class Handler extends UMProtocolHandler
{

}
