/*
 * Signals that the server did not answer within the timeout; both constructors share the same
 * codes, and the text form appends its argument after a colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

public class nRequestTimedOutException extends nBaseClientException
{

	public nRequestTimedOutException() 
	{
		super("The server failed to respond within the time out value", nExceptionFactory.nRequestTimedOut,nBaseClientException.nRequestTimedOut);
	}


	public nRequestTimedOutException(String string) 
	{
		super("The server failed to respond within the time out value:" + string, nExceptionFactory.nRequestTimedOut,nBaseClientException.nRequestTimedOut);
	}
}
