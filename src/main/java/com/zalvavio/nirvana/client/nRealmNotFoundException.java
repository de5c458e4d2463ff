package com.zalvavio.nirvana.client;

public class nRealmNotFoundException extends nBaseClientException
{

	public nRealmNotFoundException()
	{
		// Code 5 pairs with the nRealmNotFound type constant.
		super("Realm could not be found on the server", 5,nBaseClientException.nRealmNotFound);
	}

	public nRealmNotFoundException(String string)
	{
		super("Realm could not be found on the server:" + string, 5,nBaseClientException.nRealmNotFound);
	}

}
