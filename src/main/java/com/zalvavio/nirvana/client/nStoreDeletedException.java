package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Nirvana exception raised when a request is made on a channel which no longer exists.
 * 
 *
 */
public class nStoreDeletedException extends nBaseClientException{

	/**
	 * Final, so the store reported with the exception cannot change after construction; it may be
	 * null if the caller passes null.
	 */
	private final nAbstractChannel myStore;
	
	/**
	 * constructor
	 * @param s a token to be passed to the super classes constructor
	 * @param store the deleted store
	 */
	public nStoreDeletedException(String s, nAbstractChannel store) {
		// Error number 38 with the nStoreDeleted key identifies this failure to callers.
		super(s, nExceptionFactory.nStoreDeletedException, nStoreDeleted);
		this.myStore = store;
	}
	
	/**
	 * returns the store
	 * @return the store
	 */
	public nAbstractChannel getStore(){
		return this.myStore;
	}
}
