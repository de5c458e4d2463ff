package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Connection not allowed to this host as it is a slave.
 * 
 */
@SuppressWarnings("serial")
public class nMasterRedirectException extends nBaseClientException
{
	public nMasterRedirectException()
	{
		super("Connection not allowed to slave", nExceptionFactory.nMasterRedirect, nBaseClientException.nMasterRedirect);
	}

	public nMasterRedirectException(String message)
	{
		// The detail message follows the colon with no space; both constructors use code 40.
		super("Connection not allowed to slave:"+message, nExceptionFactory.nMasterRedirect, nBaseClientException.nMasterRedirect);
	}

}
