package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * This exception is thrown when the Exchange paused publishing on this connection
 * 
 */
@SuppressWarnings("serial")
public class nPublishPausedException extends nSessionPausedException
{
	/**
	 * Extends nSessionPausedException, so handlers for paused sessions also catch this; both forms
	 * use code 39.
	 */
	public nPublishPausedException()
	{
		super("Server publishing paused", nExceptionFactory.nPublishPaused, nBaseClientException.nPublishPaused);
	}

	public nPublishPausedException(String reason)
	{
		super(reason, nExceptionFactory.nPublishPaused, nBaseClientException.nPublishPaused);
	}
}
