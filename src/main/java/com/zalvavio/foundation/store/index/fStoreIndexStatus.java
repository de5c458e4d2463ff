package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public class fStoreIndexStatus
	extends Observable
	implements fExternalable
{
	

	
	/**
	 * The six constants are slot indexes into myLongData; the array length and the wire order in
	 * writeExternal/readExternal both follow them.
	 */
	private static final byte sLastRead=0;
	private static final byte sLastWrite=1;
	private static final byte sDepth=2;
	private static final byte sTranSize=3;
	private static final byte sEventId=4;
	private static final byte sStoreSize=5;
	
	/**
	 * Serialized as a count byte followed by each long, so adding a slot here changes the stream
	 * layout.
	 */
	private final long[] myLongData = new long[6];
	private final AbstractMap<String, fStoreIndexConnectionStatus> myConnectionStatus = new ConcurrentHashMap<String, fStoreIndexConnectionStatus>();
	/**
	 * Starts true so the first setChanged(false) notifies observers.
	 */
	private boolean hasChanged=true;
	
	/**
	 * Creates a fStoreIndexStatus object
	 */
	public fStoreIndexStatus()
	{
		super();
		// Both timestamps start at construction time rather than zero, so a fresh status never
		// reports a 1970 date.
		myLongData[sLastRead] = fTimer.currentTimeMillis();
		myLongData[sLastWrite] = fTimer.currentTimeMillis();
	}

	/**
	 * Returns a string representation of the fStoreIndexStatus object
	 * 
	 * @return a String representation of the fStoreIndexStatus object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(" LastRead:"+new Date(myLongData[sLastRead]));
		sb.append(" LastWrite:"+new Date(myLongData[sLastWrite]));
		sb.append(" Depth:"+myLongData[sDepth]);
		sb.append(" UnAcked:"+myLongData[sTranSize]);
		sb.append(" EventId:"+myLongData[sEventId]);
		sb.append(" Size:"+myLongData[sStoreSize]).append("\n");
		
		// ConcurrentHashMap iteration is weakly consistent, so connections added or removed
		// meanwhile may or may not appear.
		for (fStoreIndexConnectionStatus cs:myConnectionStatus.values())
			sb.append("\t").append(cs).append("\n");
		return sb.toString();
	}

	/**
	 * Method to remove all connections
	 */
	public void clearConnections() 
	{
		synchronized(myConnectionStatus)
		{
			myConnectionStatus.clear();
		}
	}

	/**
	 * Method to add a new connection to the status
	 * 
	 * @param aCName
	 *            the connection name
	 * @param asynch
	 *            the the asynch flag
	 * @param aWindowSize 
	 *            the window size of the connection
	 */
	public fStoreIndexConnectionStatus addConnection(String aCName, boolean asynch, int aWindowSize) 
	{
		// The lock makes create, configure and insert one step against clear, remove and
		// writeExternal; readers via get take no lock.
		synchronized(myConnectionStatus)
		{
			fStoreIndexConnectionStatus status = new fStoreIndexConnectionStatus(aCName);
			status.setWindowSize(aWindowSize);
			status.setAsync(asynch);
			// A second add with the same name replaces the earlier status object.
			myConnectionStatus.put(aCName, status);
			return status;
		}
	}

	public fStoreIndexConnectionStatus getConnection(String aCName)
	{
		return myConnectionStatus.get(aCName);
	}
	
	/**
	 * Method to remove a connection from the connection list
	 * 
	 * @param aCName
	 *            the connection name
	 */
	public fStoreIndexConnectionStatus removeConnection(String aCName) 
	{
		synchronized(myConnectionStatus)
		{
			return myConnectionStatus.remove(aCName);
		}
	}

	/**
	 * Method to return the connection name iterator
	 * 
	 * @return an iterator to the connection list
	 */
	public Iterator<fStoreIndexConnectionStatus> getConnectionIterator() 
	{
		return myConnectionStatus.values().iterator();
	}

	/**
	 * Method to return the last used Event ID
	 * 
	 * @return the last used Event ID
	 */
	public long getEventId() 
	{
		return myLongData[sEventId];

	}
	
	/**
	 * Method to return the total connection count
	 * 
	 * @return the total connection count
	 */
	public int getConnectionCount() 
	{
		return myConnectionStatus.size();
	}

	/**
	 * Method to return the timestamp of the last read
	 * 
	 * @return the timestamp of the last read
	 */
	public long getLastRead() 
	{
		return myLongData[sLastRead];
	}

	/**
	 * Method to return the timestamp of the last write
	 * 
	 * @return the timestamp of the last write
	 */
	public long getLastWrite() 
	{
		return myLongData[sLastWrite];
	}

	/**
	 * Method to return the Store Depth
	 * 
	 * @return the Store Depth
	 */
	public long getDepth() 
	{
		return myLongData[sDepth];
	}

	
	/**
	 * Method to return the Store Ack Count
	 * 
	 * @return the Store Ack Count
	 */
	public long getTransactionDepth() 
	{
		return myLongData[sTranSize];
	}
	/**
	 * Method to return the Store size
	 * 
	 * @return the Store size
	 */
	public long getStoreSize() 
	{
		return myLongData[sStoreSize];
	}

	/**
	 * Method to set the timestamp of the last read
	 * 
	 * @param aLastRead
	 *            timestamp of the last read
	 */
	public void setLastRead(long aLastRead) 
	{
		myLongData[sLastRead] = aLastRead;
	}

	/**
	 * Method to set last write
	 * 
	 * @param aLastWrite
	 *            the timestamp of the last write
	 */
	public void setLastWrite(long aLastWrite) 
	{
		myLongData[sLastWrite] = aLastWrite;
	}

	/**
	 * Method to set the Store depth
	 * 
	 * @param aDepth
	 *            the Store depth
	 */
	public void setDepth(long aDepth) 
	{
		myLongData[sDepth] = aDepth;
	}

	
	/**
	 * Method to set the Store transaction depth
	 * 
	 * @param aDepth
	 *            the Store transaction depth
	 */
	public void setTransactionDepth(long aDepth) 
	{
		myLongData[sTranSize] = aDepth;
	}

	/**
	 * Method to set the Store size
	 * 
	 * @param aSize
	 *            the Store size
	 */
	public void setStoreSize(long aSize) 
	{
		myLongData[sStoreSize] = aSize;
	}

	/**
	 * Method to set the lasted used Event ID
	 * 
	 * @param aEventId
	 *            the Event ID
	 */
	public void setEventId(long aEventId) 
	{
		myLongData[sEventId] = aEventId;
	}

	/**
	 * The leading byte gives how many longs follow; a count above 6 makes the store run past the
	 * array and throw.
	 */
	public void readExternal(fEventInputStream eis) throws IOException
	{
		// The byte is signed, so a negative count reads no longs.
		int len = (int) eis.readByte();
		for (int i = 0; i < len; i++)
		{
			myLongData[i] = eis.readLong();
		}
		
		len=eis.readInt();
		for (int i=0;i<len;i++)
		{
			fStoreIndexConnectionStatus cs=new fStoreIndexConnectionStatus();
			cs.readExternal(eis);
			// Entries are keyed by getUniqueID here but by the connection name in addConnection;
			// these must agree for lookups after a read to work.
			myConnectionStatus.put(cs.getUniqueID(),cs);
		}

	}

	public void writeExternal(fEventOutputStream eos) throws IOException
	{
		// The count byte is what lets readExternal know how many longs to consume.
		eos.writeByte((byte) myLongData.length);
		for (long l : myLongData)
			eos.writeLong(l);

		// Holding the lock keeps the written count equal to the number of entries written.
		synchronized(myConnectionStatus)
		{
			eos.writeInt(myConnectionStatus.size());
			for (fStoreIndexConnectionStatus cs:myConnectionStatus.values())
				cs.writeExternal(eos);
		}		
	}

	public int getSize() 
	{
		return 1;
	}

	@Override
	public boolean hasChanged() 
	{
		return hasChanged;
	}
	
	/**
	 * Observers are notified only on a true-to-false transition, so repeated setChanged(false)
	 * calls notify once.
	 */
	public void setChanged(boolean _hasChanged) 
	{
		if (hasChanged && !_hasChanged)
		{
			// Observable.notifyObservers does nothing unless its own changed flag is set first.
			super.setChanged();
			super.notifyObservers();
		}
		hasChanged=_hasChanged;


	}
	
}
