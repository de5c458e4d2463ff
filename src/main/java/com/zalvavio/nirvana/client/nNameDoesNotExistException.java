package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * The name does not exist on this channel
 * 
 */
@SuppressWarnings("serial")
public class nNameDoesNotExistException extends nBaseClientException {

    /**
	 * Creates a instance of <code>nNameDoesNotExistException</code>.
	 */
    public nNameDoesNotExistException()
    {
        super("Name does not exist on this channel", nExceptionFactory.nNameDoesNotExist, nBaseClientException.nNameDoesNotExist); //$NON-NLS-1$
    }

    /**
     * Creates a instance of <code>nNameDoesNotExistException</code> with a detail message.
     * @param message the detail message.
     */
    public nNameDoesNotExistException(String message)
    {
        // Here the detail follows " : " with spaces around the colon; both constructors share code
        // 14.
        super("Name does not exist on this channel : "+message, nExceptionFactory.nNameDoesNotExist, nBaseClientException.nNameDoesNotExist); //$NON-NLS-1$
    }

}
