package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;

/**
 * An in-process loop driver with no socket; it always reports itself as not secure and without
 * timeouts.
 */
public class fLocalDriver extends fDriver
{

	private String myRemoteIP;
	private int myLocalPort;
	private int myRemotePort = 0;
	/**
	 * A static counter not guarded by any lock; each driver takes the next value as its remote
	 * port, so ids stay distinct within one thread.
	 */
	private static int portCount = 0;
	
	public fLocalDriver(String aIP, int aPort) {
		super(null);
		myRemoteIP = aIP;
		myRemotePort = portCount++;
		myLocalPort = aPort;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.loop);
	}

	/**
	 * This driver does not support async reading
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
	 */
	public boolean supportAsyncReading()
	{
		return false;
	}

	/**
	 * This driver does not support async writing
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncWriting()
	 */
	public boolean supportAsyncWriting()
	{
		return false;
	}

	/**
	 * This driver does not support timeouts
	 * @see com.zalvavio.foundation.drivers.fDriver#setTimeout(int)
	 */
	public void setTimeout(int aSeconds)
	{
	}

	/**
	 * This driver does not support timeouts
	 * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
	 */
	public int getTimeout()
	{
		return 0;
	}

	/**
	 * Id is <IP>:<port>
	 * @see com.zalvavio.foundation.drivers.fDriver#getId()
	 */
	public String getId()
	{
		if (myID == null)
		{
			myID = myRemoteIP + ":" +myRemotePort;
		}
		return myID;
	}

	/**
	 * Local ID is '<IP>:<local port>'
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalId()
	 */
	public String getLocalId()
	{
		if (myLocalID == null)
		{
			myLocalID = myRemoteIP + ":" +myLocalPort;
		}
		return myLocalID;
	}

	/**
	 * Returns the local port
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalPort()
	 */
	public int getLocalPort()
	{
		return myLocalPort;
	}

	/**
	 * @return the calculated connection settings for the loop driver
	 */
	public fConnectionDetails getConnectionDetails()
	{
		try
		{
			// Builds a loop URL from the IP and counter port; a parse failure is logged at debug
			// level and null is returned.
			return new fConnectionDetails("loop://"+myRemoteIP+":"+myRemotePort);
		}
		catch (Exception e)
		{
			fConstants.logger.debug(e);
		}
		return null;
	}

	/**
	 * This driver is not secure
	 * @see com.zalvavio.foundation.drivers.fDriver#isSecure()
	 */
	public boolean isSecure()
	{
		return false;
	}

	public boolean isRequireClientAuth()
	{
		return false;
	}
}
