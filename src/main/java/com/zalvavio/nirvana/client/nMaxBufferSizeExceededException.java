package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * 
 * The size of the buffer could not be resized as it is past max buffer size
 */
@SuppressWarnings("serial")
public class nMaxBufferSizeExceededException extends nBaseClientException
{
	public nMaxBufferSizeExceededException()
	{
		// The no-argument form passes a null message; both constructors share code 36.
		super(null, nExceptionFactory.nMaxBufferSizeExceeded, nBaseClientException.nMaxBufferSizeExceeded);
	}

	public nMaxBufferSizeExceededException(String reason)
	{
		super(reason, nExceptionFactory.nMaxBufferSizeExceeded, nBaseClientException.nMaxBufferSizeExceeded);
	}

}
