package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
*
* A factory interface for creating fURLHandler implementations
* @see fURLHandler
*
*/
public interface fURLHandlerFactory 
{
	/**
	 * aSSLSocketFactory may be null; the handlers given here then keep the connection's default
	 * factory.
	 */
	public fURLHandler getHandler(fURL aURL, SSLSocketFactory aSSLSocketFactory) throws IOException ;
}
