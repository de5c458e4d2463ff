package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.net.DatagramPacket;

/**
 * Task that ensures a recent buffer ID is sent when the stream
 * is inactive for a period of time
 * 
 */
public class fLatestBufferID extends fScheduledTask
{
	/**
	 * The server
	 */
	private final fMulticastServer myServer;
	
	/**
	 * Datagram packet storage
	 */
	private final DatagramPacket myPacket;
	
	/**
	 * The digest for checksum creation if necessary
	 */
	private fDigest myDigest;
	
	/**
	 * Is the task running?
	 */
	private boolean isRunning = false;
	
	
	/**
	 * Constructor
	 * 
	 * @param aServer the Server
	 */
	public fLatestBufferID(fMulticastServer aServer)
	{
		this.myServer = aServer;
		
		// One-byte placeholder; execute replaces the data and length before every send.
		byte[] data = new byte[1];
		myPacket = new DatagramPacket(data, data.length, myServer.getGroupAddress(), myServer.getConfig().getActivePort());
		if (myServer.getDigest() != null)
		{
			myDigest = myServer.getDigest().getNewInstance();
		}
	}
	
	/**
	 * Starts the task from the fThreadScheduler 
	 */
	public synchronized void start()
	{
		if (!isRunning)
		{
			isRunning = true;
			// isRunning keeps the task from being added to the scheduler twice.
			fThreadScheduler.getInstance().addTask(this, myServer.getConfig().getKeepAliveTime());
		}
	}
	
	/**
	 * Stops the task from the fThreadScheduler 
	 */
	public synchronized void stop()
	{
		if (isRunning)
		{
			fThreadScheduler.getInstance().delTask(this);
			isRunning = false;
		}
	}
	
	@Override
	public long reSchedule() 
	{
		// Returns -1 once stopped; otherwise the next run is one keep-alive period away.
		if (isRunning)
		{
			return myServer.getConfig().getKeepAliveTime();
		}
		return -1;
	}

	@Override
	public void execute() 
	{
		try
		{
			// half of the keep-alive period
			long ka = myServer.getConfig().getKeepAliveTime() / 2;
			
			// Sends only after more than half a keep-alive period without a write. For example, a
			// keep-alive of 10000 ms means idle for over 5000 ms.
			if ( (myServer.getLastWriteTime() + ka) < fTimer.currentTimeMillis())
			{
				// generate the latest buffer id
				fMulticastOutputStream outs = (fMulticastOutputStream)myServer.getOutputStream();
    			// getCurrentTXId is the id the next buffer will take, so minus one is the last id
    			// sent.
    			byte b[] = fBuffer.getKeepAliveBuffer(outs.getCurrentTXId()-1, myDigest);
    			myPacket.setData(b);
    			myPacket.setLength(b.length);
    			myServer.sendPacket(myPacket, true);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not thrown, so a failed send does not stop later runs.
			fConstants.logger.warn(e);
		}
		
	}
}
