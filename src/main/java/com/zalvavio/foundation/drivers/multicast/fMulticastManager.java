/*
 * Singleton registry of multicast senders and receivers keyed by stream id. It routes each
 * out-of-band message to the receiver, else the sender, for the stream id read first. Messages for
 * unknown streams are consumed so the next read starts at a message boundary. As a scheduled task
 * it checks each sender's post-execution queue and writes a marker to senders not all synced and
 * silent past their keep-alive time. Creating a sender first closes any sender and receiver for
 * that id; creating a receiver closes the previous one.
 */
package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.drivers.multicast.server.fServerManager;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class fMulticastManager extends fScheduledTask implements fOutOfBandEventHandler
{
	/**
	 * Created eagerly; the constructor schedules it first after 60000, then reSchedule sets every
	 * 10000.
	 */
	private static final fMulticastManager myManager = new fMulticastManager();

	private final Long2ObjectOpenAddressingHashMap<fMulticastServer> myServers = new Long2ObjectOpenAddressingHashMap<fMulticastServer>();

	private final Long2ObjectOpenAddressingHashMap<fMulticastClient> myClients = new Long2ObjectOpenAddressingHashMap<fMulticastClient>();

	private fMulticastManager()
	{
		fThreadScheduler.getInstance().addTask(this, 60000L);
	}

	public static fMulticastManager getInstance()
	{
		return myManager;
	}

	public fMulticastServer createStream(short aStreamId, fMulticastConfig aConfig, String aCluster) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException
	{
		deleteStream(aStreamId);
		synchronized(myClients)
		{
			if (myClients.containsKey(aStreamId)) removeReceiver(aStreamId);
		}
		fMulticastServer myServer = fServerManager.getInstance().create(aStreamId, aConfig, aCluster);
		synchronized(myServers)
		{
			myServers.put(aStreamId, myServer);
		}
		return myServer;
	}

	public void deleteStream(short aStreamId)
	{
		try
		{
			fServerManager.getInstance().close(aStreamId);
			synchronized(myServers)
			{
				myServers.remove(aStreamId);
			}
		}
		catch (IOException e)
		{
			fConstants.logger.warn(e);
		}
	}

	public void handleRequest(fConnection aConnection)
	{
		try
		{
			fEventInputStream myInput = aConnection.getInputStream();
			// Locking the input keeps the stream id and its message body from being split by
			// another reader.
			synchronized(myInput)
			{
				short myStreamId = aConnection.getInputStream().readShort();
				fMulticastClient myClient;
				synchronized(myClients)
				{
					myClient = myClients.get(myStreamId);
				}
				// The receiver is checked first, so an id registered as both goes to the receiver.
				if (myClient != null) myClient.readOOBMessage(aConnection, myStreamId);
				else
				{
					fMulticastServer myServer;
					synchronized(myServers)
					{
						myServer = myServers.get(myStreamId);
					}
					if (myServer != null)
					{
						myServer.readOOBMessage(aConnection);
					}
					else clearStream(myInput, aConnection);
				}
			}
		}
		catch (Exception ex)
		{
			fConstants.logger.warn(ex);
		}
	}

	public fMulticastClient createReceiver(short aStreamId, fMulticastConfig aConfig, fConnection aConnection, fAsyncReadListener aListener)
	{
		removeReceiver(aStreamId);
		fMulticastClient myClient = new fMulticastClient(aStreamId, aConfig, aConnection, aListener);
		synchronized(myClients)
		{
			myClients.put(aStreamId, myClient);
		}
		return myClient;
	}

	public void removeReceiver(short aStreamId)
	{
		fMulticastClient old;
		synchronized(myClients)
		{
			old = myClients.remove(aStreamId);
		}
		if (old != null) old.close();
	}

	public Iterator<fMulticastServer> getServers()
	{
		return this.myServers.values().iterator();
	}

	// Consumes an out-of-band message addressed to an unknown stream
	private void clearStream(fEventInputStream aInput, fConnection aConnection) throws IOException
	{
		// The leading byte selects which fields follow; 0 closes the connection and unlisted
		// values read nothing more.
		byte myId = aInput.readByte();
		switch (myId)
		{
		case 0:
			aConnection.close();
			break;
		case 1:
			aInput.readByteArray();
			break;
		case 2:
			aInput.readLong();
			aInput.readByteArray();
			break;
		case 9:
			aInput.readLong();
			break;
		case 8:
			aInput.readByteArray();
			aInput.readString();
			break;
		case 7:
			aInput.readLong();
			aInput.readByteArray();
			break;
		}

	}

	public long reSchedule()
	{
		return 10000;
	}

	public void execute()
	{
		// The size check runs without the lock only as a shortcut; the snapshot lets sender checks
		// and writes run without holding myServers.
		if (myServers.size() > 0)
		{
			List<fMulticastServer> mySnapshot = new ArrayList<fMulticastServer>();
			synchronized(myServers)
			{
				Iterator<fMulticastServer> src = myServers.values().iterator();
				while (src.hasNext()) mySnapshot.add(src.next());
			}
			Iterator<fMulticastServer> it = mySnapshot.iterator();
			fMulticastServer myServer;
			while (it.hasNext())
			{
				myServer = it.next();
				myServer.checkPostExecutionQueue();
				if (!myServer.isAllSynced() && (myServer.getLastWriteTime() + myServer.getConfig().getKeepAliveTime()) < fTimer.currentTimeMillis())
				{
					try
					{
						OutputStream o = myServer.getOutputStream();
						// Locking the stream keeps the marker from interleaving with other writers
						// that lock it.
						synchronized(o)
						{
							o.write(fMulticastConstants.sMyMarker);
							o.flush();
						}
					}
					catch (Exception e)
					{
						fConstants.logger.warn(e);
					}
				}
			}
		}
	}

	public String getName()
	{
		return "Multicast Manager";
	}
}
