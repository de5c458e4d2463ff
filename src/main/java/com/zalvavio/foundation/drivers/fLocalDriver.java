package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;

/**
 * Loop driver with no socket: no async I/O and no read timeout.
 */
public class fLocalDriver extends fDriver
{  	
	private final String myRemoteIP;
	private final int myRemotePort;
	private final int myLocalPort;

	private static int portCount = 0;
	
	public fLocalDriver(String remoteIP, int localPort)
	{
		super(null);
		myRemoteIP = remoteIP;

		// Each instance takes the next value of a shared static counter as its remote port, so IDs
		// differ per driver; the counter is not synchronized.
		myRemotePort = portCount++;
		myLocalPort = localPort;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.loop);	
	}
	public boolean supportAsyncReading()
	{
		return false;
	}
	public boolean supportAsyncWriting()
	{
		return false;
	}
	/**
	 * specify a read timeout value. this method does nothing
	 */
	public void setTimeout(int aTimeout)
	{
	}
	/**
	 * returns the timeout value used for any reads from the socket. this
	 * method always returns 0
	 */
	public int getTimeout()
	{
		return 0;
	}
	/**
	 * Returns the ID for this driver connection
	 */
	public String getId()
	{
		if (myID == null)
		{
			// Built once and cached, so the ID keeps the port assigned at construction.
			myID = myRemoteIP + ":" + myRemotePort;
		}
		return myID;
	}

	public String getLocalId()
	{
		if (myLocalID == null)
		{
			myLocalID = myRemoteIP + ":" + myLocalPort;
		}
		return myLocalID;
	}

	public int getLocalPort()
	{
		return myLocalPort;
	}

	/**
	 * returns the connection details this driver is using
	 */
	public fConnectionDetails getConnectionDetails()
	{
		try
		{
			// The loop URL uses the counter-derived port, not localPort; a parse failure is logged
			// and null returned.
			return new fConnectionDetails("loop://" + myRemoteIP + ":" + myRemotePort);
		}
		catch (Exception e)
		{
			fConstants.logger.debug(e);
		}
		return null;
	}
}
