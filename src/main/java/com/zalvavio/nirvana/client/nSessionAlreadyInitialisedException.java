/*
 * Signals that a session was already initialised; both constructors share the same codes, and the
 * text form appends its argument directly after the fixed message, with no separator.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nSessionAlreadyInitialisedException extends nBaseClientException
{

	public nSessionAlreadyInitialisedException()
	{
		super("The session has already been initialised", nExceptionFactory.nSessionAlreadyInitialised,nBaseClientException.nSessionAlreadyInitialised);
	}

	public nSessionAlreadyInitialisedException(String string)
	{
		super("The session has already been initialised"+string, nExceptionFactory.nSessionAlreadyInitialised,nBaseClientException.nSessionAlreadyInitialised);
	}


}
