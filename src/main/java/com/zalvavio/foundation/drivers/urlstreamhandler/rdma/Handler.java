package com.zalvavio.foundation.drivers.urlstreamhandler.rdma;

import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;

/**
 * The class handles urls of type rdma://
 */
public class Handler extends UMProtocolHandler
{

}
