/*
 * Per-client state record kept by fConnectionManager: sync flag, out-of-band registration,
 * missed-packet count, last resend time, last ack and expected id. The fields have no locking of
 * their own.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.io.fBaseConnection;

public class fConnectionInfo 
{
	private fBaseConnection myConnection;
	private long myLastRequest;
	private long myMissedPackets;
	private long myLastAck;
	private long myExpectedId;
	private boolean myOOBRegistered;
	private boolean inSync;
	
	public fConnectionInfo(fBaseConnection con)
	{
		myConnection = con;
		myOOBRegistered = false;
		// -1 marks that there is no expected id and no ack yet; getLowestAck in fConnectionManager
		// skips acks of -1.
		myExpectedId = -1;
		inSync = false;
		myLastAck = -1;
		myLastRequest = 0;
	}

	public fBaseConnection getConnection() 
	{
		return myConnection;
	}

	public boolean isInSync() 
	{
		return inSync;
	}

	public void setInSync(boolean inSync) 
	{
		this.inSync = inSync;
	}
	
	public long getMissedPackets()
	{
		return myMissedPackets;
	}
	
	public long getLastResendTime()
	{
		return myLastRequest;
	}
	
	public void incrementMissedPackets(int pkts)
	{
		myMissedPackets += pkts;
	}

	public void setOOBRegistered(boolean isOOBRegistered) 
	{
		this.myOOBRegistered = isOOBRegistered;
	}
	
	public boolean isOOBRegistered() 
	{
		return this.myOOBRegistered;
	}
	
	public void setExpectingId(long expectedId) 
	{
		myExpectedId = expectedId;
	}
	
	public long getExpectingId() 
	{
		return myExpectedId;
	}

	public long getLastAck() 
	{
		return this.myLastAck;
	}

	public void setLastAck(long lastAck) 
	{
		myLastAck = lastAck;
		// An ack also moves the expected id to the acked id, overwriting any value set earlier
		// through setExpectingId.
		myExpectedId = myLastAck; 
	}
	
}
