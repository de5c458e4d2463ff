package com.zalvavio.nirvana.client;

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
		super("Server publishing paused", 39, nBaseClientException.nPublishPaused);
	}

	public nPublishPausedException(String reason)
	{
		super(reason, 39, nBaseClientException.nPublishPaused);
	}
}
