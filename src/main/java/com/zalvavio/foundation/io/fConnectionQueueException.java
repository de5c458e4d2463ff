package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;

/**
 * An exception that indicates that the connection queue has experienced
 * some sort of problem.
 * 
 */
public class fConnectionQueueException extends fException
{

	/**
	 * Constructs a new fConnectionQueueException with the specified detail message.
	 * The string will be returned in the call to getMessage()
	 * 
	 * @param message string to be returned by getMessage()
	 */
	public fConnectionQueueException( String message )
	{
		// Only a message is carried, with no cause attached.
		super( message );
	}

}
