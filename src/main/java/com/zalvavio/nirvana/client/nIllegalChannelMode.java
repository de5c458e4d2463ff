package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * The nIllegalChannelMode exception is thrown when an operation is attempted
 * which would make
 * an underlying channel inconsistent (ie you are trying to use a fast only
 * channel (channel
 * declared with the CF_FASTONLY property) to create a transactional nViewer
 */
public class nIllegalChannelMode extends nBaseClientException
{
	/**
	 * Creates an nIllegalChannelMode exception with no message.
	 */
	public nIllegalChannelMode()
	{
		// Code 18 with the nIllegalChanMode type; without an argument the fixed message "Invalid
		// channel mode" is used.
		super("Invalid channel mode", nExceptionFactory.nIllegalChanMode, nBaseClientException.nIllegalChanMode);
	}

	/**
	 * Creates an nIllegalChannelMode exception with the given message.
	 * 
	 * @param arg
	 *            The message to include with the exception.
	 */
	public nIllegalChannelMode(String arg)
	{
		// Same code and type as the no-argument form, with the caller's message.
		super(arg, nExceptionFactory.nIllegalChanMode, nBaseClientException.nIllegalChanMode);
	}
}
