package com.zalvavio.foundation.drivers.urlstreamhandler.nhpsc;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type nhpsc://
 */
public class Handler extends UMProtocolHandler
{

}
