package com.zalvavio.nirvana.client;

/**
 * Thrown when a request is not supported by the release negotiated with the connected server.
 */
public class UnsupportedServerOperationException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public UnsupportedServerOperationException(String message)
	{
		super(message);
	}
}
