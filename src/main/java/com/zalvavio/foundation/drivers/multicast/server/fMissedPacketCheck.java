/*
 * Collects missed-packet reports from clients and works through them on the write thread pool, so
 * that each missing packet is sent once however many clients lost it. queueTask stores a report
 * and submits this task only when it is not already queued. reQueue keeps the task queued while
 * reports remain. execute decodes each report's bit mask into packet ids and groups the
 * connections by id. It then multicasts the packet, resends it to a single client, or marks
 * clients for closure when the id is older than the server's first stored id.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class fMissedPacketCheck implements fTask  
{
	private final fMulticastServer myServer;
	private final LinkedList<MissedEventsStorage> missedPacketMap;
	private final ArrayList<fConnection> myClosureList;
	/**
	 * isQueued prevents the task from being submitted twice; isClosed blocks new submissions after
	 * stop.
	 */
	private boolean isQueued=false, isClosed = false;

	public fMissedPacketCheck(fMulticastServer server) 
	{
		missedPacketMap = new LinkedList<MissedEventsStorage>();
		myClosureList = new ArrayList<fConnection>();
		this.myServer = server;
	}

	public void stop() 
	{	
		isClosed = true;
		synchronized(missedPacketMap) { missedPacketMap.clear(); }
	}

	public synchronized void queueTask(fConnectionInfo info, MissedEventsStorage missedData) 
	{
		synchronized(missedPacketMap)
		{
			missedPacketMap.add(missedData);
    	}    	
		info.incrementMissedPackets(1);
    	if (!isQueued && !isClosed )
		{
    		isQueued = true;
			fThreadPool.getWritePool().addTask(this);
		}		
	}

	public synchronized boolean reQueue() 
	{
		// When this returns false, isQueued is cleared, so the next queueTask submits the task
		// again.
		isQueued = ((missedPacketMap.size() != 0) && !isClosed);
		return  isQueued;		
	}

	public void execute() 
	{
		try
		{
    		if(missedPacketMap.size() == 0)
    		{
    			return;
    		}
    		
    		synchronized(myServer)
    		{
    			// An empty server queue drops all pending reports, and no replies are sent for
    			// them.
    			if(myServer.getQueueSize()==0)
    			{
        			synchronized(missedPacketMap) { missedPacketMap.clear(); }
    				return;
    			}
    			
				// maps each missed packet id to the connections that missed it
				LinkedHashMap<Long, LinkedList<fConnection>> map = new LinkedHashMap<Long, LinkedList<fConnection>>();
				ArrayList<MissedEventsStorage>forCancellation = new ArrayList<MissedEventsStorage>();
				
				// run through the queued missing packets and create the above maps
				// to ensure we only resend a missing packet to a client once
				byte[] aPacket;
				
				synchronized(missedPacketMap)
				{
					Iterator <MissedEventsStorage>i = missedPacketMap.iterator();
					while(i.hasNext())
					{
						MissedEventsStorage info = i.next();
    					aPacket = info.getBytes();
    					
						// the first packet id covered by the bit mask
						long packetId = info.getOffset();
						forCancellation.add(info);
						
						for (int j = 0; j < aPacket.length*8; j++)
						{		
							// Bit j is read from the end of the mask: byte length-1-j/8, bit j%8.
							// For the mask {0x01, 0x04} with offset 100, j=2 hits 0x04 in the last
							// byte and j=8 hits 0x01 in the first, which gives ids 102 and 108.
							if (( aPacket[aPacket.length-(j/8)-1] & (1<<j%8)) > 0) 
							{
								long missedId = packetId+j;		
										
								LinkedList<fConnection> connections = map.get(missedId);
								if (connections == null)
								{
									connections = new LinkedList<fConnection>();
									map.put(missedId, connections);
								}
								// Keying by id means each missed id is handled once, even when
								// several reports name it.
								connections.add(info.getConnection());
							}
						}
					}			
					missedPacketMap.clear();
				}
		
				long recovered = 0;
				Iterator <Map.Entry<Long, LinkedList<fConnection>>>iter = map.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<Long, LinkedList<fConnection>> info = iter.next();	
					// Get the packet ID.
					long packetId = info.getKey();
					LinkedList<fConnection> connections = info.getValue();
		
					// Ids below the server's first stored id cannot be sent, so every connection
					// that asked for them is queued for closure.
					if (packetId < myServer.getFirstId())
					{
						// the missing packet is for a buffer we've dumped,
						// so these connections cannot recover
						myClosureList.addAll(connections);
						if(fMulticastConstants.sDebug)
						{
							fMulticastConstants.log("<<<< Closing connection since recovery is impossible from "+packetId+" last stored ID = " +myServer.getFirstId());
						}
					}
					else
					{
						recovered++;
						// Two or more requesters share one multicast retransmit. A single
						// requester gets a direct resend on its own output stream, which is
						// skipped when that stream is null.
						if(connections.size()>1)
						{
							// resend the missing packet to all the sessions that dropped it
							myServer.retransmit(packetId, packetId);
						}
						else if(connections.size()==1)
						{
							fEventOutputStream eventOut = connections.getFirst().getOutputStream();
							if(eventOut!=null)
							{
								myServer.resend(eventOut, packetId);
							}
						}
					}
					connections.clear();
				} 

				// Every report taken in this run is answered with one out-of-band packet on its
				// connection.
				while(forCancellation.size()!=0)
				{
					// Tell each client that its recovery has completed.
					MissedEventsStorage info = forCancellation.remove(0);
					fMulticastConstants.sendOOBPacket(info.getConnection().eventOut, myServer.getStreamId(), (byte) 10, null);
					if (fMulticastConstants.sDebug)
    				{
    					fMulticastConstants.log("Recovery completed for "+info.getConnection().getID()+" retransmitted "+recovered+" events");
    				}    				
	        		myServer.incrementReTXCounter(recovered);
				}
    		}
        	
		}
		catch (Exception thr)
		{
			fConstants.logger.warn(thr);
		}
		// Closures run outside the server lock, after the replies. Each close has its own try, so
		// one failure does not stop the rest, and the finally empties the list for the next run.
		try
		{
			// close any sessions that we've signalled are not allowed to recover
			Iterator<fConnection> i = myClosureList.iterator();
			while(i.hasNext())
			{
				try
				{
					fConnection aRem = i.next();
					fConstants.logger.warn("Multicast> Closing connection "+aRem.getID()+" since recovery is impossible");
					aRem.close();
				}
				catch (Exception e)
				{
					fConstants.logger.warn(e);
				}
			}
		}
		finally
		{
			myClosureList.clear();
		}
	}
}
