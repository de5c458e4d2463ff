package com.zalvavio.nirvana.client;

/**
 * Used to create transactions
 * 
 *
 */
public class nTransactionFactory {

	/**
	 * Constructs the transaction with the passed attributes and auto starts it.<BR>
	 * If <code>autoStart</code> is set then this method creates and returns a Transaction that has already been started. If it is not set then the user has to
	 * explicitly start the transaction.
	 * 
	 * @param ta the Transaction Attributes
	 * @param autoStart if set to true then the constructed transaction will be started automatically otherwise not
	 * @return a Transaction
	 */
	public static nTransaction create(nTransactionAttributes ta, boolean autoStart) {
		// Each overload simply forwards to the matching nTransaction constructor; starting
		// behaviour is decided there.
		return new nTransaction(ta, autoStart);
	}

	/**
	 * Constructs the transaction with the passed attributes and does not auto start the transaction
	 * 
	 * @param ta nTransactionAttributes for the transaction
	 * @return a nTransaction
	 */
	public static nTransaction create(nTransactionAttributes ta) {
		return new nTransaction(ta);
	}

	/**
	 * Constructs the transaction with the passed attributes and time-to-live and does not auto start the transaction
	 * 
	 * @param ta nTransactionAttributes for the transaction
	 * @param ttl the time to live attribute for the transaction
	 * @return a nTransaction
	 */
	public static nTransaction create(nTransactionAttributes ta, long ttl) {
		// The ttl passed here is given to the transaction alongside the attributes, which also
		// carry a TTL.
		return new nTransaction(ta, ttl);
	}
}
