package com.zalvavio.foundation.base;

/**
 * Simple Interface defintion for a listener for a change notification
 *
 */
public interface fChangeNotifiable
{

	/**
	 * Takes no arguments, so listeners must re-read any state they need.
	 */
	public void hasChanged();
	
	
}
