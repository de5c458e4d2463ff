/*
 * Presents one numbered channel of a shared fMultiplexManager as a standalone driver. Bytes
 * written to the output stream collect in InnerOutputStream, and each flush sends them to the
 * manager as one message tagged with this channel's id. Bytes handed to push are queued in
 * localDataPump, which backs the input stream that readers and async listeners consume. Identity,
 * type, security and connection details come from the manager. Closing first lets listeners drain
 * queued input, then releases the manager channel and both streams.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class fMultiplexDriver extends fDriver 
{

	/**
	 * Buffers writes so that each flush becomes a single message for this channel.
	 */
	protected class InnerOutputStream extends ByteArrayOutputStream
	{
		InnerOutputStream()
		{
		}

		public void close() throws IOException
		{
			super.close();
			// Closing this stream closes the whole driver as well.
			fMultiplexDriver.this.close();
		}

		public void flush() throws IOException
		{
			// Refuses to send once the manager has disconnected or this driver is closed.
			if (!myManager.isConnected() || isClosed())
			{
				throw new IOException("Stream has been closed");
			}
			super.flush();
			byte[] msg = toByteArray();
			// Clearing the buffer means the next flush sends only bytes written after this one.
			reset();
			myManager.send(myId, msg);
		}
	}

	private final int myId;
	private final fMultiplexManager myManager;
	private final fByteArrayQueueInputStream localDataPump;

	fMultiplexDriver(int id, fMultiplexManager aManager, fLoginContext aBackendContext, fBaseEventFactory eventFactory)
	{
		super(aBackendContext);
		
		myId = id;
		myManager = aManager;
		setOutputStream(createOutputStream(new InnerOutputStream()));
		localDataPump = new fByteArrayQueueInputStream();
		setInputStream(createInputStream(localDataPump));
		setProtocolIdentifier(myManager.getType());

		myLoginResponse = new ServerCompletedLoginResponse(eventFactory.getReleaseIdentifier(), ConnectionMode.NATIVE_CLIENT, myManager.getRemoteReleaseIdentifier());		
	}

	public String getId()
	{
		// Channel 0 uses the manager's ID unchanged, while other channels append their id, so
		// manager ID "m" and channel 3 give "m-3".
		if (myId == 0)
		{
			return myManager.getID();
		}
		
		return myManager.getID() + "-" + myId;
	}

	@Override
	public void close() throws IOException
	{
		if (isClosed())
		{
			return;
		}
		
		
		//now wait for channel to cleardown
		int loopCount = 0;
		try
		{
			while(getInputStream().available() != 0  && loopCount < 10)
			{
				if (myListener != null)
				{
					myListener.dataReady();
				}				
				
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					
				}
				loopCount++;
			}
		}
		catch(Exception e)
		{
			
		}					
		super.close();
		try
		{
			myManager.close(myId);
		}
		catch(Exception e)
		{
			
		}		
		
		getOutputStream().close();
		getInputStream().close();
		// A last notification lets the listener see that the stream is now closed.
		if (myListener != null)
		{
			myListener.dataReady();
		}					
		
	}
	/** 
	 * returns the multiplex manager associated with this driver
	 * @return fMultiplexManager
	 */
	public fMultiplexManager getManager()
	{
		return myManager;
	}
	/**
	 * Registers an fAsyncReadListener that is notified when the driver has data ready to be read
	 * @param aListener Listener to get notified
	 * @throws Exception 	
	 */
	public void registerListener(fAsyncReadListener aListener) throws Exception
	{
		super.registerListener(aListener);
		// if there is data left on the stream untouched whilst the listener is attached we have to deal with it now 
		if (getInputStream().available() != 0 && aListener != null)
		{
			aListener.dataReady();
		}
	}

	public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier() 
	{
		return myManager.getType();
	}

	public void setTimeout(int aTimeout)
	{		
	}	

	public int getTimeout()
	{
		return 0;
	}

	public String getLocalId()
	{
		return myManager.getLocalId() + "-" + myId;
	}	

	public int getLocalPort()
	{
		return 0;
	}

	public boolean supportAsyncReading()
	{
		return true;
	}

	public boolean supportAsyncWriting()
	{
		return false;
	}

	public fConnectionDetails getConnectionDetails()
	{
		return myManager.getConnectionDetails();
	}
	public boolean isSecure()
	{
		return myManager.isSecure();
	}

	public fSubject getSubject()
	{
		// Falls back to the manager's subject until setSubject has been called.
		if (mySubject == null)
		{
			return myManager.getSubject();
		}
		return mySubject;
	}

	public void setSubject(fSubject subject)
	{
		// Stores a new fSubject built from the given subject's name, not the object that was
		// passed in.
		mySubject = new fSubject(subject.getName(), true);
	}

	protected void push(byte[] aData)
	{
		// Queues incoming bytes for readers of this driver's input stream.
		localDataPump.push(aData);
	}

	
}
