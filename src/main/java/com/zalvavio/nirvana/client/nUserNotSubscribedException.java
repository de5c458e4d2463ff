/*
 * Signals that a user is not subscribed to a channel, using the nUserNotSubscribed code from both
 * nExceptionFactory and nBaseClientException.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nUserNotSubscribedException extends nBaseClientException
{
	public nUserNotSubscribedException()
	{
		super("User is not subscribed to the channel", nExceptionFactory.nUserNotSubscribed, nBaseClientException.nUserNotSubscribed);
	}
	
	public nUserNotSubscribedException(String msg)
	{
		super("User is not subscribed to the channel:"+msg, nExceptionFactory.nUserNotSubscribed, nBaseClientException.nUserNotSubscribed);
	}
}
