package com.zalvavio.nirvana.client;

/**
 * Connection not allowed to this host as it is a slave.
 * 
 */
@SuppressWarnings("serial")
public class nMasterRedirectException extends nBaseClientException
{
	public nMasterRedirectException()
	{
		super("Connection not allowed to slave", 40, nBaseClientException.nMasterRedirect);
	}

	public nMasterRedirectException(String message)
	{
		// The detail message follows the colon with no space; both constructors use code 40.
		super("Connection not allowed to slave:"+message, 40, nBaseClientException.nMasterRedirect);
	}

}
