package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * An nIllegalStateException is thrown when trying to use utilise a method on an object when it is in an illegal state
 *
 */
public class nIllegalStateException extends nBaseClientException
{
	/**
	 * Constructs a new illegal state exception
	 * 
	 */
	public nIllegalStateException()
	{
		// Code 29 with the nIllegalState type, the same in both constructors.
		super("Illegal State Exception", nExceptionFactory.nIllegalState,
				nBaseClientException.nIllegalState);
	}

	/**
	 * Constructs a new illegal state exception
	 * 
	 * @param message Exception error message
	 */
	public nIllegalStateException(String message)
	{
		super(message, nExceptionFactory.nIllegalState,
				nBaseClientException.nIllegalState);
	}
}
