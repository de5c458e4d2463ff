/*
 * Makes the IBM driver's handler factory build a v1_5 f15URLHandler whenever the base factory asks
 * for a specific handler, passing through the underlying java.net.URL and the given SSL socket
 * factory.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

public class fURLHandlerFactory extends fDefaultHandlerFactory
{
	protected fURLHandler loadSpecificHandler(fURL url, SSLSocketFactory sslSocketFactory) throws IOException
	{		
		return (fURLHandler)new com.zalvavio.foundation.drivers.jdk.v1_5.f15URLHandler(url.getURL(),sslSocketFactory);
	}
}
