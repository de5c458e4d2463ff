package com.zalvavio.nirvana.client;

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
		super(null, 36, nBaseClientException.nMaxBufferSizeExceeded);
	}

	public nMaxBufferSizeExceededException(String reason)
	{
		super(reason, 36, nBaseClientException.nMaxBufferSizeExceeded);
	}

}
