package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
* Exception thrown if an invalid/unknown realm is specified in a remote realm call
*/
public class nUnknownRemoteRealmException extends nBaseClientException
{
	public nUnknownRemoteRealmException()
	{
		super("The specified remote realm is unknown/unreachable from this realm", nExceptionFactory.nUnknownRealm, nBaseClientException.nUnknownRealm);
	}
	
	public nUnknownRemoteRealmException( String msg )
	{
		// The detail is appended straight after the colon with no space between.
		super("The specified remote realm is unknown/unreachable from this realm:"+msg, nExceptionFactory.nUnknownRealm, nBaseClientException.nUnknownRealm);
	}
}
