package com.zalvavio.nirvana.client;

public class nChannelAlreadySubscribedException extends nBaseClientException
{
	public nChannelAlreadySubscribedException()
	{
		super("Already subscribed to the channel", 6, nBaseClientException.nUserAlreadySubscribed);
	}

	public nChannelAlreadySubscribedException(String name)
	{
		super("Already subscribed to the channel:" + name, 6, nBaseClientException.nUserAlreadySubscribed);
	}
}
