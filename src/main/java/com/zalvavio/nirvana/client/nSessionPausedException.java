package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Nirvana exception raised when the session is pause and a request is made on that session
 * 
 */
public class nSessionPausedException extends nBaseClientException{

	/**
	 * default constructor
	 */
	public nSessionPausedException(){
		super("The session is currently paused. Unable to perform the request", nExceptionFactory.sessionPaused, sessionPaused);
	}

	/**
	 * constructor
	 * @param s a token to be passed to the super classes constructor
	 */
	public nSessionPausedException(String s) {
		// The suffix is appended directly with no separator, unlike the transaction exceptions
		// which insert a colon; 23 is the error number shared by both public constructors.
		super("The session is currently paused. Unable to perform the request"+s, nExceptionFactory.sessionPaused, sessionPaused);
	}
	
	/**
	 * constructor
	 * @param s a token to be passed to the super classes constructor
	 * @param errorNo the error number
	 * @param key the error key
	 */
	protected nSessionPausedException(String s, int errorNo, String key) {
		// Lets subclasses supply their own message, error number and key instead of the fixed
		// paused text.
		super(s, errorNo, key);
	}

}
