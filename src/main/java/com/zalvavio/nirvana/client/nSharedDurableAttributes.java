package com.zalvavio.nirvana.client;

public class nSharedDurableAttributes extends nDurableAttributes
{
	/**
	 * Stays 0 until setWindowSize is called; any int is accepted without range checks.
	 */
	private int myWindowSize;
	
	protected nSharedDurableAttributes(nDurableType type, String durableName) throws nIllegalArgumentException
	{
		super(type, durableName);
	}

	/**
	 * returns the window size
	 * @return the window size
	 */
	public int getWindowSize()
	{
		return myWindowSize;
	}
	
	/**
	 * sets the window size
	 * @param windowSize the window size
	 */
	public void setWindowSize(int windowSize)
	{
		myWindowSize = windowSize;
	}
}
