package com.zalvavio.foundation.drivers;

import java.util.Hashtable;

/**
 * Callback given the request table and the driver the request came on.
 */
public interface fStatusHandler
{
	/**
	 * Handles the status request by using a HashTable to return a set of
	 * key/value pairs.
	 */
	public void processRequest(Hashtable reqTable, fDriver sd);
}
