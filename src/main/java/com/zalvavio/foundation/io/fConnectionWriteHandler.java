package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This abstract class defines the behaviour of its implementing classes.
 */
public abstract class fConnectionWriteHandler implements fQueueHandler
{
	protected fConnection myConnection;

	/**
	 * This constructor sets the connection for this handler.
	 * 
	 * @param aConnection - fConnection for this handler to use.
	 */
	fConnectionWriteHandler(fConnection aConnection)
	{
		myConnection = aConnection;
	}

	/**
	 * {@inheritDoc}
	 */
    public abstract void processObject(fBaseEvent aEvent, long aQueueSize, boolean aCloseOnErrorFlag) throws IOException;

	/**
	 * Returns whether this handler will write directly.
	 * 
	 * @return true if this write handler will write directly.
	 */
	public boolean directWriteEnabled()
	{
		return false;
	}

	/**
	 * Closes this handler. Does nothing by default.
	 */
	public void close()
	{
	}

	/**
	 * This method will attempt to do a reconnection on low water mark
	 */
	public void reachedLWM()
	{
		// callReconnect always returns 0, so each reconnection handler is called exactly once per
		// low water mark.
		while (callReconnect() != 0)
		{
		}
		// The listener is notified only when recvLWM is set.
		if (myConnection.listener != null&&myConnection.recvLWM)
			myConnection.listener.reachedLWM(myConnection.queue.getLowWaterMark(),myConnection.queue.length());

		synchronized (myConnection.queue)
        {
			// This wakes all threads waiting on the queue monitor.
			myConnection.queue.notifyAll();
        }
	}

	/**
	 * Unused
	 */
	public void reachedHWM()
	{
		
	}
	private int callReconnect()
	{
		ArrayList<fReconnectionHandler> tAllHandlers;
		// A snapshot is taken under both locks so that the handlers run without holding them and
		// may change disconnectedList.
		synchronized(myConnection.queue)
		{
			synchronized( myConnection.disconnectedList )
			{
				tAllHandlers = new ArrayList<fReconnectionHandler>(myConnection.disconnectedList );
			}
		}

		for (fReconnectionHandler tHandler : tAllHandlers)
		{
			try
			{
				if (tHandler != null)
					tHandler.reconnect(myConnection);
			}
			catch (Exception e)
			{
				fConstants.logger.debug("IO exception : " + e.getMessage());
				fConstants.logger.debug(e);
			}
		}
		return 0;
	}
}
