package com.zalvavio.foundation.drivers.proxy;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.Random;

/**
 * <p>Base auth helper class for proxy authentication protocols
 */
public abstract class fAuthHelper
{
	/**
	 * Shared by all helpers and seeded from the clock.
	 */
	protected static Random sMyRandom = new Random(System.currentTimeMillis());
	
	protected String challenge;
	protected String credentials;

	public fAuthHelper()
	{
	}
	
	public fAuthHelper(String challenge,String credentials)
	{
		this.challenge = challenge;
		this.credentials = credentials;
	}
	
	/**
	 * Get the authentication string to include in the header
	 * @return the Authentication string to use
	 * @throws IOException Invalid provider exception
	 */
	public abstract String getAuthString() throws IOException;

	/**
	 * Get a new instance of the auth helper
	 * @param challenge the challenge string to use
	 * @param creds the credentials to use
	 * @return a new instance of the auth helper
	 */
	protected abstract fAuthHelper getInstance(String challenge,String creds);

	/**
	 * Does the helper require being reused on the intial socket for the chain
	 * @return true if reuse of socket required, false indicates a new socket required
	 */
	public boolean isChained()
	{
		// By default each stage uses a new socket.
		return false;
	}
	
	/**
	 * Can the socket be reused after this stage
	 * @return true if socket resuse is possible false otherwise
	 */
	public boolean reuseSocket()
	{
		return false;
	}
	
	/**
	 * Created PasswordAuthentication object
	 * @return PasswordAuthentication object
	 */
	public PasswordAuthentication getAuthentication()
	{
		if(credentials!=null)
		{
			// Credentials must be "user:password" and are split at the first colon, so "bob:a:b"
			// gives user "bob" and password "a:b".
			int idx  = credentials.indexOf(":");
			String u  = credentials.substring(0,idx);
			String pw  = credentials.substring(idx+1);
			return new PasswordAuthentication(u,pw.toCharArray());			
		}else
		{
			// Null credentials give an empty username and password rather than null.
			return new PasswordAuthentication("","".toCharArray());			
		}
	}
	
}
