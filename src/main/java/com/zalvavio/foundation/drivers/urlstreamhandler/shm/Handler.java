package com.zalvavio.foundation.drivers.urlstreamhandler.shm;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type shm://
 */
public class Handler extends UMProtocolHandler
{

}
