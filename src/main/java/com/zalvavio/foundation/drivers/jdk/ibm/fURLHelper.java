/*
 * Supplies HTTP connection settings and a proxy lookup for the IBM driver, using standard java.net
 * classes.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

public class fURLHelper implements fHTTPSettingsFactory
{
	public fURLHelper()
	{
	}

	public void setParameters(HttpURLConnection con,int connectTimeout)
	{
		// The single timeout argument is applied as the read timeout; the connection's connect
		// timeout is not changed here.
		con.setReadTimeout( connectTimeout );
	}

	public fProxyInfo getProxyInfo(URL theURL)
	{
		fProxyInfo info = null;
		try
		{
			// Only the first proxy from the default ProxySelector is used; an empty list, a DIRECT
			// entry or any error, such as a URL that is not a valid URI, gives null, which means
			// connect directly.
			ProxySelector sel = ProxySelector.getDefault();
			List<Proxy> proxyList = sel.select( theURL.toURI() );
			if (proxyList.size() > 0)
			{
				Proxy selectedProxy = proxyList.get( 0 );
				if (selectedProxy.type() == Proxy.Type.DIRECT)
				{
					return null;
				}
				InetSocketAddress socketAddr = (InetSocketAddress)selectedProxy.address();
				info = new fProxyInfo(socketAddr.getHostName(), socketAddr.getPort());
			}
		}
		catch (Throwable e)
		{
			info = null;
		}
		return info;
	}
}
