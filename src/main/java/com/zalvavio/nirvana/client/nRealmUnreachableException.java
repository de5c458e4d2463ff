/*
 * Signals that a realm cannot be reached; both constructors share the same codes, and the text
 * form appends its argument after a colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nRealmUnreachableException extends nBaseClientException
{

	public nRealmUnreachableException()
	{
		super("Realm is currently not reachable", nExceptionFactory.nRealmNotReachable,nBaseClientException.nRealmNotReachable);
	}

	public nRealmUnreachableException(String string)
	{
		super("Realm is currently not reachable:" + string, nExceptionFactory.nRealmNotReachable,nBaseClientException.nRealmNotReachable);
	}
}
