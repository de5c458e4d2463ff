package com.zalvavio.foundation.authentication.impl;

import com.zalvavio.foundation.authentication.fUser;

import java.util.Hashtable;

/**
 * User whose login always succeeds, whatever password is supplied.
 */
public class fDataMarkerUser extends fUser
{
	/** 
	 * Creates a new instance
	 */
	protected fDataMarkerUser()
	{
		super();
	}
	
	/**
	 * Byte form of login.
	 */
	@Override
	public String login(byte[] aPassword, boolean endOfStream,
			Hashtable aSessionState)
	{
		// The bytes are decoded with the platform default charset, then the String overload is
		// called, so both overloads give the same result. A null array throws NullPointerException
		// before that call.
		String password = new String(aPassword);
		return this.login(password, endOfStream, aSessionState);
	}

	/**
	 * Used to authenticate a session
	 * @param aPassword	Password
	 * @param endOfStream  True or false depending on if this is the final authentication stage
	 * @param aSessionState Session properties
	 * 
	 * @return always "true"
	 */
	@Override
	public String login(String aPassword, boolean endOfStream,
			Hashtable aSessionState)
	{
		// Returns "true" whatever the password, stage flag or session state, including null
		// arguments.
		return "true";
	}
}
