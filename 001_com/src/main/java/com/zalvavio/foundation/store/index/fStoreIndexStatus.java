/*
 * Holds the status of one store index: six long counters (last read and write times, depth,
 * unacknowledged transaction size, event id, store size) kept in one array, plus a concurrent map
 * of per-connection status objects keyed by name. writeExternal writes the array and the map to a
 * stream, readExternal reads them back, and toString prints both. The class is also an Observable
 * whose observers are notified only when setChanged turns the changed flag from true to false.
 */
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

public class fStoreIndexStatus extends Observable implements fExternalable
{
	/**
	 * Slot indexes into myLongData; readExternal and writeExternal walk the array in this order,
	 * so reordering them changes the stream format.
	 */
	private static final byte sLastRead = 0;
	private static final byte sLastWrite = 1;
	private static final byte sDepth = 2;
	private static final byte sTranSize = 3;
	private static final byte sEventId = 4;
	private static final byte sStoreSize = 5;
	private final long myLongData[] = new long[6];

	/**
	 * addConnection, removeConnection and clearConnections also lock the map itself, so
	 * writeExternal can hold the same lock and write a count that matches the entries that follow.
	 */
	private final AbstractMap<String,fStoreIndexConnectionStatus> myConnectionStatus = new ConcurrentHashMap<String,fStoreIndexConnectionStatus>();
	private boolean hasChanged = true;

	public fStoreIndexStatus()
	{
		myLongData[sLastRead] = fTimer.currentTimeMillis();
		myLongData[sLastWrite] = fTimer.currentTimeMillis();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(" LastRead:").append(new Date(myLongData[sLastRead]));
		sb.append(" LastWrite:").append(new Date(myLongData[sLastWrite]));
		sb.append(" Depth:").append(myLongData[sDepth]);
		sb.append(" UnAcked:").append(myLongData[sTranSize]);
		sb.append(" EventId:").append(myLongData[sEventId]);
		sb.append(" Size:").append(myLongData[sStoreSize]).append("\n");
		Iterator<fStoreIndexConnectionStatus> it = myConnectionStatus.values().iterator();
		while (it.hasNext())
		{
			sb.append("\t").append(it.next()).append("\n");
		}
		return sb.toString();
	}

	public void clearConnections()
	{
		synchronized(myConnectionStatus)
		{
			myConnectionStatus.clear();
		}
	}

	/**
	 * Puts a fresh status under the name, replacing any earlier entry with the same name, and
	 * returns the new object for the caller to update.
	 */
	public fStoreIndexConnectionStatus addConnection(String nameSpace, boolean async, int windowSize)
	{
		synchronized (myConnectionStatus)
		{
			fStoreIndexConnectionStatus s = new fStoreIndexConnectionStatus(nameSpace);
			s.setWindowSize(windowSize);
			s.setAsync(async);
			myConnectionStatus.put(nameSpace, s);
			return s;
		}
	}

	public fStoreIndexConnectionStatus getConnection(String nameSpace)
	{
		return myConnectionStatus.get(nameSpace);
	}

	public fStoreIndexConnectionStatus removeConnection(String nameSpace)
	{
		synchronized (myConnectionStatus)
		{
			return myConnectionStatus.remove(nameSpace);
		}
	}

	public Iterator<fStoreIndexConnectionStatus> getConnectionIterator()
	{
		return this.myConnectionStatus.values().iterator();
	}

	public long getEventId()
	{
		return myLongData[sEventId];
	}

	public int getConnectionCount()
	{
		return this.myConnectionStatus.size();
	}

	public long getLastRead()
	{
		return myLongData[sLastRead];
	}

	public long getLastWrite()
	{
		return myLongData[sLastWrite];
	}

	public long getDepth()
	{
		return myLongData[sDepth];
	}

	public long getTransactionDepth()
	{
		return myLongData[sTranSize];
	}
	public long getStoreSize()
	{
		return myLongData[sStoreSize];
	}

	public void setLastRead(long time)
	{
		myLongData[sLastRead] = time;
	}

	public void setLastWrite(long time)
	{
		myLongData[sLastWrite] = time;
	}

	public void setDepth(long depth)
	{
		myLongData[sDepth] = depth;
	}
	
	public void setTransactionDepth(long size)
	{
		myLongData[sTranSize] = size;
	}

	public void setStoreSize(long size)
	{
		myLongData[sStoreSize] = size;
	}
	
	public void setEventId(long id)
	{
		myLongData[sEventId] = id;
	}

	public void readExternal(fEventInputStream dos) throws IOException
	{
		// The long count comes first and slots are filled from zero, so a stream holding fewer
		// longs leaves the later slots at their current values.
		byte size = dos.readByte();
		for(int i=0; i<size; i++)
		{
			myLongData[i]=dos.readLong();
		}
		
		int mapSize = dos.readInt();
		for(int i=0;i<mapSize;i++)
		{
			fStoreIndexConnectionStatus s = new fStoreIndexConnectionStatus();
			s.readExternal(dos);
			myConnectionStatus.put(s.getUniqueID(), s);
		}
	}

	public void writeExternal(fEventOutputStream dos) throws IOException
	{
		// Format: one byte holding the slot count, each long, an int entry count, then each
		// connection status in map iteration order.
		dos.writeByte((byte)myLongData.length);
		for (long item : myLongData)
		{
			dos.writeLong(item);
		}
		
		// Locked so the written count matches the entries that follow, as long as other writers
		// also lock.
		synchronized (myConnectionStatus)
		{
			dos.writeInt(myConnectionStatus.size());
			Iterator<fStoreIndexConnectionStatus> it = myConnectionStatus.values().iterator();
			while(it.hasNext())
			{
				it.next().writeExternal(dos);
			}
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
	 * With the flag true, setChanged(false) calls Observable.setChanged so that notifyObservers
	 * does not return early, then notifies; a second setChanged(false) finds the flag already
	 * false and notifies nobody, and setting true never notifies.
	 */
	public void setChanged(boolean b)
	{
		if(hasChanged && !b)
		{
			super.setChanged();
			super.notifyObservers();
		}
		hasChanged = b;
	}
}
