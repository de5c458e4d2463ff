package com.zalvavio.nirvana.client;

public class nRealmAlreadyBoundException extends nBaseClientException
{

	public nRealmAlreadyBoundException()
	{
		// Code 3 pairs with the nRealmAlreadyBound type constant.
		super("Realm is already bound on the server", 3,nBaseClientException.nRealmAlreadyBound);
	}

	public nRealmAlreadyBoundException(String string)
	{
		super("Realm is already bound on the server:" + string, 3,nBaseClientException.nRealmAlreadyBound);
	}
}
