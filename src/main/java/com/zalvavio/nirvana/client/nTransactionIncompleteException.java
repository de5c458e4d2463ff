package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Invalid operation because the transaction has not been constructed
 * 
 *
 */
public class nTransactionIncompleteException extends nBaseClientException
{

	/**
	 * Default constructor
	 */
	public nTransactionIncompleteException()
	{
		// Error number 31 with the nTransactionIncomplete key; not a subclass of
		// nTransactionException.
		super("The transaction has not been constructed with the server", nExceptionFactory.nTransactionIncomplete, nTransactionIncomplete);
	}

	/**
	 * Constructor
	 * 
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionIncompleteException(String s)
	{
		// Uses the caller's message as is, without the default text.
		super(s, nExceptionFactory.nTransactionIncomplete, nTransactionIncomplete);
	}
}
