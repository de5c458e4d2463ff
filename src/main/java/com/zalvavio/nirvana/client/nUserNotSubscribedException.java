package com.zalvavio.nirvana.client;

public class nUserNotSubscribedException extends nBaseClientException
{
	public nUserNotSubscribedException()
	{
		super("User is not subscribed to the channel", 8, nBaseClientException.nUserNotSubscribed);
	}
	
	public nUserNotSubscribedException(String msg)
	{
		// The detail is appended directly after the colon.
		super("User is not subscribed to the channel:"+msg, 8, nBaseClientException.nUserNotSubscribed);
	}
}
