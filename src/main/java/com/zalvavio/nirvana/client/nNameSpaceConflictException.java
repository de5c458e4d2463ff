package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * There is a conflict in the name space and the attempted operation failed
 * 
 */
public class nNameSpaceConflictException extends nBaseClientException
{
	public nNameSpaceConflictException()
	{
		super("There is a conflict in the name space and the attempted operation failed", nExceptionFactory.nNameSpaceConflict, nBaseClientException.nNameSpaceConflict);
	}

	public nNameSpaceConflictException(String message)
	{
		// Both forms share code 11; the detail message is appended straight after the colon.
		super("There is a conflict in the name space and the attempted operation failed:"+message, nExceptionFactory.nNameSpaceConflict, nBaseClientException.nNameSpaceConflict);
	}
}
