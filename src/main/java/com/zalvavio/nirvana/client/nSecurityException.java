package com.zalvavio.nirvana.client;

/**
 * thrown when attempting to perform an operation which the session doesn't have sufficient privileges for.
 */
public class nSecurityException extends nBaseClientException 
{

	public nSecurityException(String msg) 
	{
		// Code 25 pairs with the nSecurity type constant.
		super(msg, 25,nBaseClientException.nSecurity);
	}
}
