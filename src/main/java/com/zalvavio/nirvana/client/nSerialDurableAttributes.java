package com.zalvavio.nirvana.client;

/**
 * Class to represent the attributes and properties for Serial Durable
 * subscriptions on a channel
 */
public class nSerialDurableAttributes extends nDurableAttributes 
{
	private int myWindowSize;

	protected nSerialDurableAttributes(nDurableType type, String channelName)
			throws nIllegalArgumentException 
	{
		super(type, channelName);
	}
	
	/**
	 * Get The size of the window the durable uses
	 * @return The size of the window the durable uses
	 */
	public int getWindowSize() 
	{
		return myWindowSize;
	}

	
	/**
	 * Set The size of the window the durable uses
	 * @param windowSize the size of the window the durable should use
	 */
	public void setWindowSize(int windowSize) 
	{
		// No range check is made; the value is stored as given and defaults to 0.
		myWindowSize = windowSize;
	}

}
