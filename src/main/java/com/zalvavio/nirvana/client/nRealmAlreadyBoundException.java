/*
 * Signals that a realm is already bound on the server; both constructors pass the same two codes,
 * and the text form adds the caller's text after a colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nRealmAlreadyBoundException extends nBaseClientException
{

	public nRealmAlreadyBoundException()
	{
		super("Realm is already bound on the server", nExceptionFactory.nRealmAlreadyBound,nBaseClientException.nRealmAlreadyBound);
	}

	public nRealmAlreadyBoundException(String string)
	{
		super("Realm is already bound on the server:" + string, nExceptionFactory.nRealmAlreadyBound,nBaseClientException.nRealmAlreadyBound);
	}
}
