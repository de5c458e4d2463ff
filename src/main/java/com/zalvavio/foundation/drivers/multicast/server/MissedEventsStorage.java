/*
 * Carries one client's missed-packet report: offset is the first packet id covered by the bit mask
 * in bytes, and connection is the client to answer.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.io.fConnection;

public class MissedEventsStorage 
{
	private long offset;
	private byte bytes[];
	private fConnection connection;
	
	public MissedEventsStorage(long offset, byte[] bytes, fConnection connection) 
	{
		this.offset = offset;
		this.bytes = bytes;
		this.connection = connection;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	public fConnection getConnection()
	{
		return connection;
	}
}
