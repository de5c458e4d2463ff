package com.zalvavio.nirvana.client;

/**
 * Invalid operation because no events have been ade available to publish, add events to the transaction and try again.
 * 
 *
 */
public class nTransactionNoEventsException extends nTransactionException
{
	/**
	 * Default constructor
	 */
	public nTransactionNoEventsException()
	{
		super("No events to publish");
	}

	/**
	 * Constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionNoEventsException(String s)
	{
		// The fixed message and suffix are joined with a colon.
		super("No events to publish"+":"+s);
	}
}
