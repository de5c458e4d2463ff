package com.zalvavio.nirvana.client;

/**
 * Told of exceptions that happen asynchronously within a session (nSession.addAsyncExceptionListener).
 */
public interface nAsyncExceptionListener
{
	/**
	 * Receives subclasses of nBaseClientException; getID gives the error code.
	 */
	void handleException(nBaseClientException exception);
}
