package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;

/**
 * This class reads events from a connection on its own thread and passes them
 * to the connection's handler.
 * 
 */
public class fConnectionSyncReadHandler extends fThread implements fConnectionReadHandler
{
    private fConnection myConnection;
    
    private boolean runFlag=true;
    private boolean isPaused=false;
    private final Object myMutex = new Object();

    /**
     * Constructor to create a Reader with the relevant Connection object
     * 
     * @param aConnection
     */
    public fConnectionSyncReadHandler(fConnection aConnection)
    {
        super();
        // As a daemon thread the reader does not keep the JVM running.
        setDaemon(true);
        setName(aConnection.myHandler.getName());
        myConnection = aConnection;
    }

    /**
     * This method closes the connection handler.
     * 
     */
    public void close()
    {
    	// The loop sees this only after the current read returns.
    	runFlag = false;
    }
    
    /**
     * This method starts the read thread.
     * 
     */
    public void open()
    {
    	start();
    }
    /**
     * This method will pause the stream from accepting events for this connection handler
     * 
     */
    public void pauseStream()
    {
        // Pausing takes effect at the next loop pass; a read already in progress still completes.
        isPaused = true;
    }
    /**
     * This method will UnPause the stream from accepting events for this connection handler
     * 
     */
    public void unPauseStream()
    {
    	isPaused = false;
        // notify wakes a paused reader early; otherwise it rechecks every 10 seconds.
        synchronized(myMutex)
	    {
	       myMutex.notify();
	    }
    }
    
    /**
     * Main read thread
     */
    public void run()
    {
    	fBaseEvent event = null;
        try
        {
            while (runFlag == true)
            {
            	if(isPaused)
                {
                    synchronized(myMutex)
    	            {
    	               // The bounded wait means an unpause that lands before the wait delays
    	               // resuming by at most 10 seconds.
    	               myMutex.wait(10000);
    	            }
                }
            	else
            	{
                    event = myConnection.read();
                    if (event != null)
                    	myConnection.myHandler.readEventHandler(event);
            	}
              }
        }
        catch (Throwable e)
        {
        	// Any throwable ends the thread and closes the connection handler. IOExceptions are
        	// logged by message only.
        	fConstants.logger.fatal("Sync Read Handler pulled exception : " + e);
        	if ( (e instanceof IOException) == false )
				fConstants.logger.fatal( e );
        	myConnection.myHandler.closeHandler();
        }
    }
}
