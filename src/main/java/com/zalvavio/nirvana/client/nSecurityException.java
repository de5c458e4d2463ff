package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * thrown when attempting to perform an operation which the session doesn't have sufficient privileges for.
 */
public class nSecurityException extends nBaseClientException 
{

	public nSecurityException(String msg) 
	{
		// Code 25 pairs with the nSecurity type constant.
		super(msg, nExceptionFactory.nSecurity,nBaseClientException.nSecurity);
	}
}
