package com.zalvavio.nirvana.client;

public class nChannelAlreadyExistsException extends nBaseClientException
{
	public nChannelAlreadyExistsException()
	{
		super("Channel already exists on the server", 2, nBaseClientException.nChannelAlreadyExists);
	}

	public nChannelAlreadyExistsException(String name)
	{
		super("Channel already exists on the server:" + name, 2, nBaseClientException.nChannelAlreadyExists);
	}
}
