package com.zalvavio.nirvana.client;

public class nRealmUnreachableException extends nBaseClientException
{

	public nRealmUnreachableException()
	{
		// Code 4 pairs with the nRealmNotReachable type constant.
		super("Realm is currently not reachable", 4,nBaseClientException.nRealmNotReachable);
	}

	public nRealmUnreachableException(String string)
	{
		super("Realm is currently not reachable:" + string, 4,nBaseClientException.nRealmNotReachable);
	}
}
