package com.zalvavio.nirvana.client;

/**
 * Thrown when a request needs a connected session and the session is closed, not yet
 * established or disconnected from the realm.
 */
public class nSessionNotConnectedException extends nBaseClientException
{
	public nSessionNotConnectedException()
	{
		super("The session is not currently connected", 24, nBaseClientException.sessionNotConnected);
	}

	public nSessionNotConnectedException(String msg)
	{
		super(msg, 24, nBaseClientException.sessionNotConnected);
	}

	public nSessionNotConnectedException(String msg, Throwable cause)
	{
		super(msg, 24, nBaseClientException.sessionNotConnected, cause);
	}
}
