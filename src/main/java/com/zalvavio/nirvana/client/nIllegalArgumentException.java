package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * The nIllegalArgumentException is thrown to indicate that a provided parameter
 * to a method is invalid. The provided argument was not a permissible or legal
 * value to a method.
 * 
 * 
 */
public class nIllegalArgumentException extends nBaseClientException
{
	/**
	 * Creates an nIllegalArgument exception with no message or cause.
	 */
	public nIllegalArgumentException()
	{
		// Code 22 and the nIllegalArgument type are the same in all three constructors; only the
		// message and cause differ.
		super(null, nExceptionFactory.nIllegalArgument, nBaseClientException.nIllegalArgument);
	}

	/**
	 * The cause is passed to the superclass along with the message.
	 */
	public nIllegalArgumentException(String msg, Throwable cause)
	{
		super(msg, nExceptionFactory.nIllegalArgument, nBaseClientException.nIllegalArgument, cause);
	}

	/**
	 * Creates an nIllegalArgument exception with the given message. The argument
	 * may be null in which case there is no message added.
	 * 
	 * @param msg
	 *            The message to include with the exception.
	 */
	public nIllegalArgumentException(String msg)
	{
		super(msg, nExceptionFactory.nIllegalArgument, nBaseClientException.nIllegalArgument);
	}
}
