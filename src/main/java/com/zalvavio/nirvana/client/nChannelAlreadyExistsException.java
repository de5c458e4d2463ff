/*
 * Signals that a channel being created already exists, and carries the nChannelAlreadyExists code
 * and key; the name constructor appends the name directly after the colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nChannelAlreadyExistsException extends nBaseClientException
{
	public nChannelAlreadyExistsException()
	{
		super("Channel already exists on the server", nExceptionFactory.nChannelAlreadyExists, nBaseClientException.nChannelAlreadyExists);
	}

	public nChannelAlreadyExistsException(String name)
	{
		super("Channel already exists on the server:" + name, nExceptionFactory.nChannelAlreadyExists, nBaseClientException.nChannelAlreadyExists);
	}
}
