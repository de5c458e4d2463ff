package com.zalvavio.nirvana.client;

/**
 * Invalid operation because the transaction has not been committed
 * 
 *
 */
public class nTransactionNotCommittedException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionNotCommittedException()
	{
		super("The transaction has not been committed");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionNotCommittedException(String s)
	{
		// Suffix follows a colon.
		super("The transaction has not been committed"+":"+s);
	}
}
