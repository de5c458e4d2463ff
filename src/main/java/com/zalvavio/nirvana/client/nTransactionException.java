package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Transaction exception superclass
 * 
 *
 */
public class nTransactionException extends nBaseClientException
{

	/**
	 * Stays 0 when the single-argument constructor is used.
	 */
	private long myServerTTL;

	/**
	 * constructor
	 * 
	 * @param s a token to be passed to the super classes constructor
	 */
	public nTransactionException(String s)
	{
		// All transaction exceptions share error number 30 and the nTransaction key.
		super(s, nExceptionFactory.nTransaction, nBaseClientException.nTransaction);
	}

	/**
	 * constructor
	 * 
	 * @param s a token to be passed to the super classes constructor
	 * @param serverTTL the servers defined limit on transaction time to live
	 */
	public nTransactionException(String s, long serverTTL)
	{
		super(s, nExceptionFactory.nTransaction, nBaseClientException.nTransaction);
		this.myServerTTL = serverTTL;
	}

	/**
	 * returns the servers ttl
	 * 
	 * @return the servers ttl
	 */
	public long getServerTTL()
	{
		return this.myServerTTL;
	}
}
