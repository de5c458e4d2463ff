/*
 * Basic proxy authentication: each instance returns "Basic " followed by the Base64 of its
 * user:password credentials.
 */
package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * <p>Basic authentication helper
 */
public class fBasicAuthHelper extends fAuthHelper
{
	protected fBasicAuthHelper()
	{
	}
	
	protected fBasicAuthHelper(String challenge,String credentials)
	{
		super(challenge,credentials);
	}
	
	/**
	 * fAuthFactory keeps one prototype and calls this once per challenge.
	 */
	@Override
	protected fAuthHelper getInstance(String challenge, String creds)
	{
		return new fBasicAuthHelper(challenge, creds);
	}

	@Override
	public String getAuthString() throws IOException
	{
		return "Basic "+Base64.encode(fStringByteConverter.convert(credentials));
	}

}
