package com.zalvavio.nirvana.client;

public class nSessionAlreadyInitialisedException extends nBaseClientException
{

	public nSessionAlreadyInitialisedException()
	{
		super("The session has already been initialised", 28,nBaseClientException.nSessionAlreadyInitialised);
	}

	public nSessionAlreadyInitialisedException(String string)
	{
		// No separator is added, so the detail text follows the message directly.
		super("The session has already been initialised"+string, 28,nBaseClientException.nSessionAlreadyInitialised);
	}


}
