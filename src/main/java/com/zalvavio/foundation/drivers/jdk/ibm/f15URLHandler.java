/*
 * Opens URL connections and their output streams inside AccessController.doPrivileged, returning
 * any IOException from the privileged action as a value so the caller can rethrow it. Request
 * properties go to the superclass, except that Content-Length is dropped for https URLs.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;

public class f15URLHandler
    extends fDefaultSunURLHandler
    implements PrivilegedAction
{

    /**
     * Set once in the constructor from the URL protocol, compared without regard to case.
     */
    private boolean isSSL = false;

    public f15URLHandler(URL url, SSLSocketFactory factory) throws IOException
    {
        super(url,factory);
        if (url.getProtocol().equalsIgnoreCase("https"))
        {
            isSSL = true;
        }
    }

    public void connect() throws IOException
    {
		// run gives null on success or the caught IOException; any other non-null value becomes a
		// new IOException.
		Object response = AccessController.doPrivileged(this);

		if (response != null)
		{
			if (response instanceof IOException)
			{
				throw (IOException) response;
			}
			else
			{
				throw new IOException("Unknown response from provider : " + response.getClass().toString());
			}
		}
    }

    public Object run()
    {
		if (myProxyAuth != null)
		{
			// Set before con.connect(), since a URLConnection refuses request properties once
			// connected.
			setRequestProperty("Proxy-Authorization", myProxyAuth);
		}
		try
		{
			con.connect();
			getInputStream();
		}
		catch (IOException e)
		{
			return e;
		}

		return null;
    }

	public OutputStream getOutputStream() throws IOException {
			Object response = AccessController.doPrivileged(new OutputStreamAllocation());

			if (response != null)
			{
				if (response instanceof IOException)
				{
					throw (IOException) response;
				}
				else
				{
					throw new IOException("Unknown response from provider : " + response.getClass().toString());
				}
			}

		return myOs;
	}

	public class OutputStreamAllocation implements PrivilegedAction {
		public Object run() {
			try
			{
				// Created only on the first call, so repeated getOutputStream calls return the
				// same stream.
				if (myOs == null)
				{
					myOs = con.getOutputStream();
				}
			}
			catch (IOException e)
			{
				return e;
			}

			return null;
		}
	}

	public void setRequestProperty(String key, String value) {
		if(isSSL)
        {
	        // The match ignores case, so "content-length" is dropped as well.
	        if(!key.equalsIgnoreCase("Content-Length"))
	        {
	        	super.setRequestProperty(key,value);
	        }
        }
        else
        {
        	super.setRequestProperty(key, value);
        }
	}
}
