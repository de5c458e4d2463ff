package com.zalvavio.nirvana.client;

/**
 * Invalid operation because the transaction has already been aborted
 * 
 *
 */
public class nTransactionAlreadyAbortedException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionAlreadyAbortedException()
	{
		super("The transaction has already been aborted");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionAlreadyAbortedException(String s)
	{
		// A colon separates the fixed text from the suffix.
		super("The transaction has already been aborted"+":"+s);
	}
}
