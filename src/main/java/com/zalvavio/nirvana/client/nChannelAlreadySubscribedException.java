/*
 * Signals that the channel already has a subscriber, using the user-already-subscribed code and
 * key; the name constructor appends the channel name directly after the colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nChannelAlreadySubscribedException extends nBaseClientException
{
	public nChannelAlreadySubscribedException()
	{
		super("Already subscribed to the channel", nExceptionFactory.nUserAlreadySubscribed, nBaseClientException.nUserAlreadySubscribed);
	}

	public nChannelAlreadySubscribedException(String name)
	{
		super("Already subscribed to the channel:" + name, nExceptionFactory.nUserAlreadySubscribed, nBaseClientException.nUserAlreadySubscribed);
	}
}
