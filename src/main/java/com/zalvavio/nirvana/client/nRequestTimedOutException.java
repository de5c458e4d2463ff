package com.zalvavio.nirvana.client;

public class nRequestTimedOutException extends nBaseClientException
{

	public nRequestTimedOutException() 
	{
		// Code 27 pairs with the nRequestTimedOut type constant.
		super("The server failed to respond within the time out value", 27,nBaseClientException.nRequestTimedOut);
	}


	public nRequestTimedOutException(String string) 
	{
		super("The server failed to respond within the time out value:" + string, 27,nBaseClientException.nRequestTimedOut);
	}
}
