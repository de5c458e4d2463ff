/*
 * Exception type for this package that passes its message to fException.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fException;

public class nException extends fException {

	/**
	 * @param aString descriptive message 
	 */
	public nException(String aString) {
		super(aString);
	}

}
