/*
 * Exception for a full queue, with a default message or one supplied by the caller.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fException;

public class fQueueFullException extends fException {
	public fQueueFullException() {
		super("Full Queue Exception");
	}


	public fQueueFullException(String message) {
		super(message);
	}
}
