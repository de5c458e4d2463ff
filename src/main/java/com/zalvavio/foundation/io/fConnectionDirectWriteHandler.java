/*
 * Writes each event straight to the connection's output under a lock on that stream and flushes
 * after every call. inWrite is raised for the length of the write.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

public class fConnectionDirectWriteHandler extends fConnectionWriteHandler
{

    fConnectionDirectWriteHandler(fConnection connection)
    {
        super(connection);
    }

    public void processObject(fBaseEvent event, long queueSize, boolean autoclose) throws IOException
    {
        try
        {
            // A listener on a blocked queue is told it is unblocked before the write begins.
            if (myConnection.listener != null && myConnection.isBlocked)
            {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(),myConnection.myEventTxCount,myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }
            
            synchronized (myConnection.eventOut)
            {
                myConnection.inWrite = true;
                if (event != null)
                {
                   myConnection.actualWrite(event);
                }
                myConnection.eventOut.flush();
            }            	
        }
        catch (Throwable e)
        {
            // Without autoclose, the failure goes back to the caller as an IOException carrying
            // only the message; with autoclose, the connection is closed and the error logged.
            if (!autoclose)
            {
                myConnection.inWrite = false;
                throw new IOException(e.getMessage());
            }
            myConnection.close();
            fConstants.logger.debug("IO exception : " + e.getMessage());
            fConstants.logger.debug(e);
        }
        myConnection.inWrite = false;
    }
    
    public boolean directWriteEnabled()
    {
        return true;
    }
}
