/*
 * Builds a handler for each URL, choosing once per factory between the MS and Sun handler classes,
 * and wraps the result in fURLMonitorHandler when monitoring is on.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLSocketFactory;

public class fDefaultHandlerFactory implements fURLHandlerFactory {
	/**
	 * When true, each handler that getHandler returns is wrapped in fURLMonitorHandler; it is
	 * static, so the setting covers every factory.
	 */
	private static boolean sMonitorURLConnections = false;

	private boolean isMSJVM = false;
	private boolean isFirst = true;

	public fDefaultHandlerFactory()
	{
	}

	public fURLHandler getHandler(fURL aURL, SSLSocketFactory aSSLSocketFactory) throws IOException
	{
		fURLHandler specificHandler = loadSpecificHandler(aURL, aSSLSocketFactory);
		if (sMonitorURLConnections)
			specificHandler =  new fURLMonitorHandler(specificHandler);
		return specificHandler;
	}

	protected fURLHandler loadSpecificHandler(fURL aURL, SSLSocketFactory aSSLSocketFactory) throws IOException 
	{
		synchronized(this)
		{
			// The first URL seen decides the handler type for the life of this factory: a
			// connection that is not an HttpURLConnection selects the MS handler.
			if (isFirst)
			{
				URL tURL = aURL.getURL();
				URLConnection tConnection = tURL.openConnection();
				if (tConnection instanceof HttpURLConnection)
					isMSJVM = false;
				else
					isMSJVM = true;
				isFirst = false;
			}
		}

		if (isMSJVM)
			return new fDefaultMSURLHandler(aURL.getURL(),aSSLSocketFactory);
		else
			return new fDefaultSunURLHandler(aURL.getURL(),aSSLSocketFactory);
	}
}
