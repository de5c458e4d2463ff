package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * exception raised if we get an unexpected response from the server
 * 
 *
 */
public class nUnexpectedResponseException extends nBaseClientException
{

	/**
	 * Default constructor
	 */
	public nUnexpectedResponseException()
	{
		super("Received an unexpected response to the request", nExceptionFactory.nUnexpected, nUnexpected);
	}

	/**
	 * Constructor
	 *
	 * @param s a token to be passed to the super classes constructor
	 */
	public nUnexpectedResponseException(String s)
	{
		// Error number 26 with the nUnexpected key for every constructor.
		super("Received an unexpected response to the request"+":"+s, nExceptionFactory.nUnexpected, nUnexpected);
	}

	/**
	 * Constructor
	 *
	 * @param s a token to be passed to the super classes constructor
	 * @param e Exception
	 */
	public nUnexpectedResponseException(String s, Exception e)
	{
		super("Received an unexpected response to the request"+":"+s, nExceptionFactory.nUnexpected, nUnexpected);
		// Keeps the original exception as the cause so its stack trace is preserved.
		this.initCause(e);
	}


}
