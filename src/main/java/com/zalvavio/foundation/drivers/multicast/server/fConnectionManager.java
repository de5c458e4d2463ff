/*
 * Registry of fConnectionInfo records keyed by connection id and kept in insertion order. The
 * synchronized setters find the record for an id and do nothing for unknown ids. getLowestAck and
 * getBlockingConnections scan the acks of all records to find how far the clients have confirmed.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class fConnectionManager 
{
	private LinkedHashMap<String,fConnectionInfo> connections = new LinkedHashMap<String,fConnectionInfo>();
	private boolean isAllInSync = false;
	
	public void close()
	{
		connections.clear();
	}

	public boolean isAllSynced() 
	{
		return isAllInSync;
	}

	public synchronized void setSyncFlag(String id, boolean isInSync) 
	{
		fConnectionInfo info = connections.get(id);
		if (info != null)
		{
			info.setInSync(isInSync);
			// The flag is rebuilt on each call: it starts as all synced and stops at the first
			// record still out of sync. An unknown id leaves the old value in place.
			isAllInSync = true;
			Iterator<fConnectionInfo> i = iterator();
			while (i.hasNext())
			{
				fConnectionInfo ai = i.next();
				if (!ai.isInSync())
				{
					isAllInSync = false;
					break;
				}
			}
		}
	}
	
	public synchronized void setExpectingId(String id, long expectingId)
	{
		fConnectionInfo info = connections.get(id);
		if (info != null)
		{
			info.setExpectingId(expectingId);
		}
	}

	public synchronized void setAck(String id, long parsedId) 
	{	
	    fConnectionInfo info = connections.get(id);
	    if(info!=null) {
	        info.setLastAck(parsedId);
	        if(fMulticastConstants.sDebug)
	        {
	            fMulticastConstants.log("Connection "+info.getConnection().getID()+" Acked to "+parsedId);
	        }
	    }
    }

    public synchronized fConnectionInfo setOutOfBandReady(String id) {
	    fConnectionInfo info = connections.get(id);
		if (info != null)
		{
			info.setOOBRegistered(true);			
			return info;
		}
		return null;
	}
	
	public synchronized void resetOutOfBandReady(String id) 
	{
	    fConnectionInfo info = connections.get(id);
		if (info != null)
		{
			info.setOOBRegistered(false);			
		}
	}

	public synchronized int add(fConnectionInfo aCon) 
	{
		fConnectionInfo info = aCon;
		// A second add with the same connection id replaces the earlier record, and the returned
		// count does not grow.
		connections.put(aCon.getConnection().getID(), info);
		return connections.size();
	}
	
	public synchronized fConnectionInfo get(String id) 
	{
		return connections.get(id);
	}

	public synchronized int del(String id) 
	{
		connections.remove(id);
		return connections.size();
	}

	public synchronized long getLowestAck()
	{
		long max = Long.MAX_VALUE;
		Iterator<fConnectionInfo> i = connections.values().iterator();
		while (i.hasNext())
		{			
			fConnectionInfo info = i.next();
			long la = info.getLastAck();
			// Acks of -1 mean the client has not acked yet and are skipped. With acks 5, -1 and 9
			// the result is 5; with no acks at all, MAX_VALUE is left and becomes 0.
			if ( (la < max) && (la != -1) )
			{
				max = la;
			}
		}
		if (max == Long.MAX_VALUE)
		{
			max = 0;
		}
		return max;
	}
	

	public synchronized void getBlockingConnections(long id, ArrayList<fConnectionInfo> ackList) 
	{
		Iterator<fConnectionInfo> i = connections.values().iterator();
		while (i.hasNext())
		{
			fConnectionInfo info = i.next();
			// Adds every record whose last ack is at or below id, including clients that never
			// acked (-1). The caller's list is appended to, not cleared.
			if (info.getLastAck() <= id)
			{
				ackList.add(info);
			}
		}
	}
	
	public Iterator<fConnectionInfo> iterator()
	{
		return connections.values().iterator();
	}

	public int size() 
	{
		return connections.size();
	}
}
