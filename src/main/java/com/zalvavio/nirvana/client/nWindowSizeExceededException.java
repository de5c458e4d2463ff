package com.zalvavio.nirvana.client;

/**
 * Exception thrown when the window size is exceeded.
 */
public class nWindowSizeExceededException extends nSecurityException
{
	public nWindowSizeExceededException(String name) {
		// name is handed unchanged to nSecurityException.
		super(name );
	}

}
