package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Thrown when a requested channel could not be found
 *
 */
public class nChannelNotFoundException extends nBaseClientException
{
    /**
     * No arg constructor
     */
    public nChannelNotFoundException()
    {
        // Both constructors use the nChannelNotFound code, so callers can match on the code
        // instead of the message text.
        super("Channel could not be found on the server", nExceptionFactory.nChannelNotFound, nBaseClientException.nChannelNotFound);
    }

    /**
     * Constructor that is provides the channel name
     * @param name the channel name
     */
    public nChannelNotFoundException(String name)
    {
        // The name is appended directly after the colon; a null name appears as "null".
        super("Channel could not be found on the server:"+name, nExceptionFactory.nChannelNotFound, nBaseClientException.nChannelNotFound);
    }
}
