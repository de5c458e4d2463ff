package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fException;

/**
 * Thrown when a configuration group or entry cannot be read, written, found or bound
 */
public class fConfigException extends fException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no constructor here accepts a cause.
	 */
	public fConfigException(String aMsg)
	{
		super(aMsg);
	}
}
