/*
 * Writes each event while holding the lock on the output stream, but flushes only when the
 * reported queue size is at most 1, so a backlog goes out as one batch and is flushed as it
 * drains.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

public class fConnectionQueuedWriteHandler extends fConnectionWriteHandler
{
	// Documented in parent
	//
	fConnectionQueuedWriteHandler(fConnection aConnection)
	{
		super(aConnection);
	}
	// Documented in parent
	//
	public void processObject(fBaseEvent aEvent, long aQueueSize, boolean aCloseOnErrorFlag) throws IOException
	{
		try
		{
			if (myConnection.listener != null&&myConnection.isBlocked)
			{
				myConnection.listener.queueUnBlocked(myConnection.blockedFor,myConnection.queue.length(),myConnection.myEventTxCount, myConnection.myEventRxCount);
				myConnection.isBlocked=false;
			}
			synchronized(myConnection.eventOut)
			{
				myConnection.inWrite = true;
				if (aEvent != null)
					myConnection.actualWrite(aEvent);
				// For example, calls with sizes 5, 4, 3 and 2 only write; the call with size 1
				// flushes.
				if (aQueueSize <= 1)
		        {
					myConnection.eventOut.flush();
		        }
			}
		}
		catch (Throwable e)
		{
			fConstants.logger.info("WriteHandler="+getClass().getName()+" failed: " + e);
			if ( (e instanceof IOException) == false )
				fConstants.logger.info( e );
			// With the close flag set, the connection is closed and the error is swallowed;
			// otherwise inWrite is cleared and the error is rethrown as an IOException.
			if (aCloseOnErrorFlag == true)
            {
            	myConnection.close();
            }
            else
            {
            	myConnection.inWrite = false;
                throw new IOException( e );
            }
		}
		myConnection.inWrite = false;
	}

	// Documented in parent
	//
	public boolean directWriteEnabled()
	{
		return false;
	}
}
