package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * The name has already been bound on this context
 * 
 */
@SuppressWarnings("serial")
public class nNameAlreadyBoundException extends nBaseClientException
{
	/**
	 * Creates an instance of <code>nNameAlreadyBoundException</code>.
	 */
    public nNameAlreadyBoundException()
    {
        super("Name has already been bound on this channel", nExceptionFactory.nNamedBound, nBaseClientException.nNamedBound); 
    }
	/**
	 * Creates an instance of <code>nNameAlreadyBoundException</code> with the specified detail message.
     * @param message the detail message.
	 */
    public nNameAlreadyBoundException(String message)
    {
        // The detail message follows the colon with no separator; both constructors use code 13
        // with nNamedBound.
        super("Name has already been bound on this channel:"+message, nExceptionFactory.nNamedBound, nBaseClientException.nNamedBound); 
    }

}
