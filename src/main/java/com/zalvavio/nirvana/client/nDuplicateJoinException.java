package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Thrown if attempting to join a channel that is already joined
 * 
 */
public class nDuplicateJoinException extends nBaseClientException {

	/**
	 * Both constructors pass the same numeric code and type; only the message differs.
	 */
	public nDuplicateJoinException() {
        super("Channel is already joined",nExceptionFactory.nDuplicateJoin, nBaseClientException.nDuplicateJoin);
	}
	
	public nDuplicateJoinException(String name) {
        // The name follows the colon with no space between them.
        super("Channel is already joined:" + name,nExceptionFactory.nDuplicateJoin, nBaseClientException.nDuplicateJoin);
    }
}
