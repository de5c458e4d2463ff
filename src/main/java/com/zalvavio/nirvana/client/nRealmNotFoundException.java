/*
 * Signals that a realm was not found on the server; both constructors share the same codes, and
 * the text form appends its argument after a colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nRealmNotFoundException extends nBaseClientException
{

	public nRealmNotFoundException()
	{
		super("Realm could not be found on the server", nExceptionFactory.nRealmNotFound,nBaseClientException.nRealmNotFound);
	}

	public nRealmNotFoundException(String string)
	{
		super("Realm could not be found on the server:" + string, nExceptionFactory.nRealmNotFound,nBaseClientException.nRealmNotFound);
	}

}
