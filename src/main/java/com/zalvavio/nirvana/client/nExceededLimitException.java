package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * This exception is thrown when the number of events in a transaction has 
 * exceeded a configurable limit. 
 */
public class nExceededLimitException extends nBaseClientException
{

	public nExceededLimitException()
	{
		// Code 9 and the nExceededLimit type go with this exception in both constructors.
		super("The number of events in the transaction has exceeded the set limit", nExceptionFactory.nExceededLimit, nBaseClientException.nExceededLimit);
	}
	
	public nExceededLimitException(String msg)
	{
		super(msg, nExceptionFactory.nExceededLimit, nBaseClientException.nExceededLimit);
	}	
}
