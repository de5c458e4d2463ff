package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.URL;

/**
*
* A convenience class for evaluating the type of URL being given to the driver.
*
*/
public class fURL 
{
	boolean isSSL;
	boolean isMultiplex;
	URL myURL;
	
	//---------------------------------------------------------------------------
	/*
	* constructor
	* @param aURL The URL to use for the handler
	*/
	public fURL(URL aURL) 
	{
		// A trailing 'm' marks multiplexing and is stripped before the SSL check, so "httpsm"
		// gives both flags and "https" gives SSL only.
		String myProtocol = aURL.getProtocol();
		myProtocol = myProtocol.toLowerCase();
		isMultiplex = myProtocol.endsWith("m");
		if (isMultiplex)
			myProtocol = myProtocol.substring(0, myProtocol.length()-1);
		// Any protocol ending in 's' counts as SSL, judged by the name alone.
		isSSL = myProtocol.endsWith("s");
		myURL = aURL;
	}

	public URL getURL()
	{
		return myURL;
	}

	public boolean isSSL()
	{
		return isSSL;
	}


	public boolean isMultiplexed()
	{
		return isMultiplex; 
	}
}
