/*
 * Exception signalling a security failure, carrying only a message text.
 */
package com.zalvavio.nirvana.base;

public class nSecurityException extends nException{

	public nSecurityException(String messageText) {
		super(messageText);
	}
}
