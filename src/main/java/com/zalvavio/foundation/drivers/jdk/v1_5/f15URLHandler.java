/*
 * Wraps fDefaultSunURLHandler so that connecting and opening the request body run inside
 * AccessController.doPrivileged. PrivilegedAction.run cannot throw checked exceptions, so run and
 * OutputStreamAllocation.run return any IOException, and connect and getOutputStream rethrow it;
 * any other non-null result becomes a generic IOException.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;

public class f15URLHandler extends fDefaultSunURLHandler implements PrivilegedAction
{
	private boolean isSSL;
	
	public f15URLHandler(URL theURL, SSLSocketFactory sSocketFactory) throws IOException
	{
		super(theURL, sSocketFactory);
		isSSL=false;
		// The https check is made once here and drives the Content-Length filtering in
		// setRequestProperty.
		if (theURL.getProtocol().equalsIgnoreCase("https"))
		isSSL=true;		
	}

	public void connect() throws IOException
	{
		Object result = AccessController.doPrivileged(this);
		if (result!=null)
		{
			if (result instanceof IOException)
				throw (IOException)result;
			throw new IOException("Unknown response from provider : "+result.getClass().toString());
		}
	}

	public Object run()
	{
		if (myProxyAuth != null)
		{
			setRequestProperty("Proxy-Authorization", myProxyAuth);
		}
		
		// Connect and grab the HTTP reply
		try
		{
			con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
			con.connect();
			// Reading the input stream here makes the reply be fetched inside the privileged
			// block, not later in caller code.
			getInputStream();
            return null;
		}
		catch ( IOException e )
		{
			return e;
		}
	}

	public OutputStream getOutputStream() throws IOException
	{
		Object result = AccessController.doPrivileged(new OutputStreamAllocation());
		if (result!=null)
		{
			if (result instanceof IOException)
				throw (IOException)result;
			throw new IOException("Unknown response from provider : "+result.getClass().toString());
		}
		return myOs;
	}
	
	public class OutputStreamAllocation implements PrivilegedAction
	{
		public Object run()
		{
			try
			{
				// The output stream is opened only once and cached in myOs, so later calls return
				// the same stream without reconnecting.
				if ( myOs == null )
				{
					con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
					myOs = con.getOutputStream();
				}
				return null;
			}
			catch (IOException e)
			{
				return e;
			}			
		}
		
	}

	public void setRequestProperty(String key, String value)
	{
		if (isSSL)
		{
			//Content-Length is not passed on for SSL connections
			if (!key.equalsIgnoreCase("Content-Length"))
			{
				super.setRequestProperty(key,value);
			}
		}
		else 
		{
			super.setRequestProperty(key,value);
		}
	}
	
}
