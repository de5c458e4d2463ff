/*
 * Carries one consumer's window, async flag, transaction depth, last read and ack times, and acked
 * and rolled-back counts. It can be written to and read back from the event streams as one record.
 * Only the two increment methods are synchronized; the setters and the serialization methods are
 * not.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Status of one consumer connection on a store index: its settings and its read, ack and
 * rollback counters, sent with the index status.
 */
public class fStoreIndexConnectionStatus implements fExternalable
{
	private String myUniqueID;
	private boolean isAsync;
	private int myWindowSize;
	private long myTransactionDepth;
	private long myLastRead;
	private long myLastAck;
	private long myEventsAcked;
	private long myEventsRolled;

	/**
	 * Leaves every field at its default, for readExternal to fill in.
	 */
	public fStoreIndexConnectionStatus()
	{
	}

	public fStoreIndexConnectionStatus(String uniqueID)
	{
		myUniqueID = uniqueID;
	}

	public String getUniqueID()
	{
		return myUniqueID;
	}

	public void setAsync(boolean async)
	{
		isAsync = async;
	}

	public void setWindowSize(int windowSize)
	{
		myWindowSize = windowSize;
	}

	public void setTransactionDepth(long depth)
	{
		myTransactionDepth = depth;
	}

	public void setLastRead(long lastRead)
	{
		myLastRead = lastRead;
	}

	public void setLastAck(long lastAck)
	{
		myLastAck = lastAck;
	}

	/**
	 * Synchronized so that concurrent increments are not lost. The setters above take no lock.
	 */
	public synchronized void incrementEventsAcked()
	{
		myEventsAcked++;
	}

	public synchronized void incrementEventsRolled()
	{
		myEventsRolled++;
	}

	/**
	 * The field order here must match readExternal exactly, because values are read back by
	 * position with no tags.
	 */
	public void writeExternal(fEventOutputStream aOut) throws IOException
	{
		aOut.writeString(myUniqueID);
		aOut.writeBoolean(isAsync);
		aOut.writeInt(myWindowSize);
		aOut.writeLong(myTransactionDepth);
		aOut.writeLong(myLastRead);
		aOut.writeLong(myLastAck);
		aOut.writeLong(myEventsAcked);
		aOut.writeLong(myEventsRolled);
	}

	public void readExternal(fEventInputStream aIn) throws IOException
	{
		myUniqueID = aIn.readString();
		isAsync = aIn.readBoolean();
		myWindowSize = aIn.readInt();
		myTransactionDepth = aIn.readLong();
		myLastRead = aIn.readLong();
		myLastAck = aIn.readLong();
		myEventsAcked = aIn.readLong();
		myEventsRolled = aIn.readLong();
	}

	public String toString()
	{
		// LastRead and LastAck are epoch milliseconds. A value left at 0 prints as the start of
		// the epoch.
		return "Id:" + myUniqueID + " Async:" + isAsync + " Window:" + myWindowSize + " UnAcked:" + myTransactionDepth
				+ " LastRead:" + new Date(myLastRead) + " LastAck:" + new Date(myLastAck) + " Acked:" + myEventsAcked
				+ " Rolled:" + myEventsRolled;
	}
}
