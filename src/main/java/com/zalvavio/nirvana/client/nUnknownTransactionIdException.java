/*
 * Signals that the realm server does not recognise a transaction id. It carries a fixed message
 * along with the nTransactionNoSuchTXID codes from both nExceptionFactory and
 * nBaseClientException.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Exception thrown when a client attempts work with an unknown TXID
 */
public class nUnknownTransactionIdException extends nBaseClientException
{
	public nUnknownTransactionIdException()
	{
		super("Realm Server has no knowledge of this TXID, this could mean it has expired", nExceptionFactory.nTransactionNoSuchTXID, 
			nBaseClientException.nTransactionNoSuchTXID );
	}

	/**
	 * The caller's text is appended directly after the fixed message.
	 */
	public nUnknownTransactionIdException(String msg)
	{
		super("Realm Server has no knowledge of this TXID, this could mean it has expired"+msg, nExceptionFactory.nTransactionNoSuchTXID, 
			nBaseClientException.nTransactionNoSuchTXID );
	}

}
