package com.zalvavio.foundation.base;

/**
 * Simple Interface defintion for an exception handler
 *
 */
public interface fExceptionHandler
{

	/**
	 * Paired accessors for one recorded throwable, set and read separately.
	 */
	public void setException( Throwable aException );
	public Throwable getException();
	
}
