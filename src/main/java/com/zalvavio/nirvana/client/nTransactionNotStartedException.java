package com.zalvavio.nirvana.client;

/**
 * Invalid operation because the transaction has not been started
 * 
 *
 */
public class nTransactionNotStartedException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionNotStartedException()
	{
		super("The transaction has not been started");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionNotStartedException(String s)
	{
		// Colon separates the suffix.
		super("The transaction has not been started"+":"+s);
	}
}
