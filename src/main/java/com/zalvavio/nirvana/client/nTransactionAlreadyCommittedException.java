package com.zalvavio.nirvana.client;

/**
 * Invalid operation because the transaction has already been committed
 * 
 *
 */
public class nTransactionAlreadyCommittedException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionAlreadyCommittedException()
	{
		super("The transaction has already been committed");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionAlreadyCommittedException(String s)
	{
		// The fixed text and suffix are joined with a colon.
		super("The transaction has already been committed"+":"+s);
	}
}
