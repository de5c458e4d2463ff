package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Thrown when a request needs a connected session and the session is closed, not yet
 * established or disconnected from the realm.
 */
public class nSessionNotConnectedException extends nBaseClientException
{
	/**
	 * All three constructors share the sessionNotConnected number and key; only the message and
	 * the cause differ.
	 */
	public nSessionNotConnectedException()
	{
		super("The session is not currently connected", nExceptionFactory.sessionNotConnected, nBaseClientException.sessionNotConnected);
	}

	public nSessionNotConnectedException(String msg)
	{
		super(msg, nExceptionFactory.sessionNotConnected, nBaseClientException.sessionNotConnected);
	}

	public nSessionNotConnectedException(String msg, Throwable cause)
	{
		super(msg, nExceptionFactory.sessionNotConnected, nBaseClientException.sessionNotConnected, cause);
	}
}
