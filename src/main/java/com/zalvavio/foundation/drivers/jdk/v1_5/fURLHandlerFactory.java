/*
 * Supplies the handler-creation step for fDefaultHandlerFactory: each request is wrapped in an
 * f15URLHandler built from targetURL.getURL() and the given SSL socket factory.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

public class fURLHandlerFactory extends fDefaultHandlerFactory {

	@Override
	protected fURLHandler loadSpecificHandler(fURL targetURL, SSLSocketFactory sslSocketFactory) throws IOException {
		return new f15URLHandler(targetURL.getURL(), sslSocketFactory);
	}

}
