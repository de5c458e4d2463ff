/*
 * Selector thread that also services SSL channels queued for read or write events outside the
 * selector. Register and unregister calls add or remove a channel and wake the selector, and
 * processDelayedSelections drains those queues before the base class's delayed work. Once closing,
 * registrations are ignored, and signalClose empties both queues.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;

/**
 * A selector thread for SSL channels that manages its own Read/Write queue
 *
 */
@SuppressWarnings("PMD.DefaultPackage")
public class SSLSelectorThread extends SelectorThread
{
	private final Vector readListeners = new Vector();
	private final Vector writeListeners = new Vector(); 
	
	public SSLSelectorThread(String abbrieviatedName) throws IOException
	{
		super(abbrieviatedName,false);	
		//Start the thread
		start();
	}

	public void signalClose()
	{
		super.signalClose();
		readListeners.removeAllElements();	
		writeListeners.removeAllElements();
	}
	
	/**
	 * Queued SSL channels count as pending tasks alongside the base class's own.
	 */
	protected boolean hasTasks()
	{
		return super.hasTasks() || readListeners.size() != 0 || writeListeners.size() != 0;
	}
	
	protected void processDelayedSelections()
	{			
		//Service socket only tasks 
		while(readListeners.size()!=0 || writeListeners.size()!=0)
		{
			Vector qRead = null;
			Vector qWrite = null;
			// Snapshots and clears the queues under the same lock the register methods use, then
			// fires events outside it, so a channel can re-register from its callback. The loop
			// repeats until no channel was re-queued.
			synchronized (this)
			{
				if(readListeners.size()!=0)
				{
					qRead = new Vector(readListeners);
					readListeners.removeAllElements();
				}
				if(writeListeners.size()!=0)
				{
					qWrite = new Vector(writeListeners);
					writeListeners.removeAllElements();
				}
			}			
			if(qRead!=null)
			{
				for(int i=0;i<qRead.size();i++)
				{
					SSLChannel channel = (SSLChannel) qRead.elementAt(i);
					channel.fireReadEvent();
				}
			}
			if(qWrite!=null)
			{
				for(int i=0;i<qWrite.size();i++)
				{
					SSLChannel channel = (SSLChannel) qWrite.elementAt(i);
					channel.fireWriteEvent();
				}
			}
		}
		//Now process main queue
		super.processDelayedSelections();		
	}

	public synchronized void registerForRead(SSLChannel channel)
	{
		// Wakes the selector so a blocked select returns and the new entry is serviced promptly.
		if(!isClosingFlag && readListeners.add(channel))
		{
			mySelector.wakeup();
		}
	}
	
	public synchronized void unregisterForRead(SSLChannel channel)
	{
		if(!isClosingFlag && readListeners.remove(channel))
		{
			mySelector.wakeup();
		}
	}
	
	public synchronized void registerForWrite(SSLChannel channel)
	{
		if(!isClosingFlag && writeListeners.add(channel))
		{
			mySelector.wakeup();
		}
	}
	
	public synchronized void unregisterForWrite(SSLChannel channel)
	{
		if(!isClosingFlag && writeListeners.remove(channel))
		{
			mySelector.wakeup();
		}
	}

}
