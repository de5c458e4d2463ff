package com.zalvavio.nirvana.client;

/**
 * The transaction ID does not exist; no such id is available to the system. Method on TXID has been called when the ID is not available.
 * 
 *
 */
public class nTransactionNoSuchTXIDException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionNoSuchTXIDException()
	{
		super("The requested Transaction ID does not exist");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionNoSuchTXIDException(String s)
	{
		// Suffix is appended after a colon.
		super("The requested Transaction ID does not exist"+":"+s);
	}
}
