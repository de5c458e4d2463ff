package com.zalvavio.nirvana.client;

/**
 * Thrown if attempting to join a channel that is already joined
 * 
 */
public class nDuplicateJoinException extends nBaseClientException {

	/**
	 * Both constructors pass the same numeric code and type; only the message differs.
	 */
	public nDuplicateJoinException() {
        super("Channel is already joined",12, nBaseClientException.nDuplicateJoin);
	}
	
	public nDuplicateJoinException(String name) {
        // The name follows the colon with no space between them.
        super("Channel is already joined:" + name,12, nBaseClientException.nDuplicateJoin);
    }
}
