/*
 * Signals that a realm is in use; the no-argument form supplies a default message, and the other
 * uses the caller's text as given.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nRealmInUseException extends nBaseClientException
{

	public nRealmInUseException()
	{
		this("Realm is in use by a join or is part of a cluster, can not be deleted");
	}

	public nRealmInUseException(String string)
	{
		super(string, nExceptionFactory.nRealmInUse,nBaseClientException.nRealmInUse);
	}
}
