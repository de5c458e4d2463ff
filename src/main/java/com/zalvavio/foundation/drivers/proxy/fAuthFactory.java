package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <p>Factory class used to instantiate the appropriate authentication helper
 */
public class fAuthFactory
{
	/**
	 * Created on the first getInstance() call and kept for the life of the class.
	 */
	private static fAuthFactory myInstance;
	private final Hashtable<String,fBasicAuthHelper> myAuthHelpers = new Hashtable<String, fBasicAuthHelper>();
	private static fUserAuthenticationRequest sMyUserCallback = null;
	
	/**
	 * Set a user authentication handler request
	 * @param userCallback the callback to use
	 */
	public static void setUserAuthenticationCallback(fUserAuthenticationRequest userCallback)
	{
		sMyUserCallback = userCallback;
	}
	
	/**
	 * Get the current user callback
	 * @return the user callback instance or null if not set
	 */
	public static fUserAuthenticationRequest getUserAuthenticationCallback()
	{
		return sMyUserCallback;
	}
	
	/**
	 * Gets an instance of the auth factory
	 * @return an auth factory instance
	 */
	public static fAuthFactory getInstance()
	{
		if(myInstance == null)
		{
			myInstance = new fAuthFactory();
		}
		return myInstance;
	}
	
	private fAuthFactory()
	{
		// Only the "basic" scheme is registered. Keys must be lower case, because getAuthHelper
		// lower-cases the scheme before the lookup.
		myAuthHelpers.put("basic", new fBasicAuthHelper());
	}
	
	/**
	 * Get an authentication helper to provide the correct authentication for the 
	 * scheme
	 * @param challenge the challenge string received from the server
	 * @param proxy the proxy
	 * @return the authentication helper to use
	 * @throws IOException exceptions
	 */
	public fAuthHelper getAuthHelper(String challenge,fProxyInfo proxy) throws IOException
	{		
		// The scheme is the first space-separated token, so "Basic realm=x" looks up "basic". The
		// helper still receives the full challenge.
		String proto = challenge.trim();
		int idx = proto.indexOf(" ");
		if(idx!=-1)
		{
			proto = proto.substring(0,idx);
		}
		// Credentials are fetched before the scheme is checked, so an unsupported scheme can still
		// prompt for credentials before the exception is thrown.
		String creds = getAuthString(proxy, proto);
		fAuthHelper helper = myAuthHelpers.get(proto.toLowerCase());
		if(helper != null)
		{
			return helper.getInstance(challenge,creds);
		}				
		throw new IOException("Unsupported authentication protocol : "+proto);
	}

	private static String getAuthString(fProxyInfo proxy, String proto) throws IOException
	{
		String retval = null;
		// Credentials are taken from the HAUTH property if it holds a ':', otherwise from the user
		// callback, otherwise from the JDK Authenticator. Each source gives a "user:password"
		// string.
		String props = fSystemConfiguration.getProperty("HAUTH");
		if(props != null && props.contains(":"))
		{
			retval = props;
		}else
		{
			if(sMyUserCallback != null)
			{
				retval = sMyUserCallback.getUsernameCredentials(proto);
			}else
			{
				// retval stays null when the Authenticator returns no credentials.
				Object o = AccessController.doPrivileged(new AuthenticatorRequest(proxy.getHost(),proxy.getPort(),proto));
				
				if(o instanceof Exception)
				{
					Exception e = (Exception)o;
					throw new IOException("Failed to run PasswordAuthentication : " + e.getMessage());
				}else if(o instanceof PasswordAuthentication)
				{
					PasswordAuthentication pa = (PasswordAuthentication)o;
					retval = pa.getUserName()+":"+new String(pa.getPassword());
				}
			}
		}
		return retval;
	}

	public static class AuthenticatorRequest implements PrivilegedAction<Object>
	{
		private final String myHost;
		private final int myPort;
		private final String myType;
		
		public AuthenticatorRequest(String host, int port, String type)
		{
			myHost = host;
			myPort = port;
			myType = type;
		}
		
		/**
		 * Any failure, including a host that cannot be resolved, is returned rather than thrown,
		 * so it can be rethrown as an IOException outside doPrivileged.
		 */
		public Object run()
		{
			try
			{
				return Authenticator.requestPasswordAuthentication(
						InetAddress.getByName(myHost), myPort, "HTTPS",
						"Please enter the user credentials for the proxy server", myType);
			}catch (Exception e)
			{
				return e;
			}
		}
		
	}
}
