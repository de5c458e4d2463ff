/*
 * Adapts an RDMAClient to the fDriver contract. Both constructors take the client's input and
 * output streams and give them to the base driver, and open() then polls the client until it
 * reports a connection before calling the base open. Outbound drivers record host and port, while
 * drivers built from an already accepted client keep an empty host and port 0. Each instance draws
 * a process-wide sequence number that serves both as the id suffix and as the reported local port.
 * close() closes the client before the base driver.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Driver that carries the connection over an RDMA client.
 */
public class fRDMADriver extends fDriver
{    

	/**
	 * Shared by all instances; incrementAndGet makes the first id 1 and keeps ids distinct even
	 * when drivers are built on several threads at once.
	 */
	private static final AtomicLong sUniqueId = new AtomicLong();
	private  final RDMAClient client;
	
    private static long allocateNewId()
    {
        return sUniqueId.incrementAndGet();
    }
    
    /**
     * Assigned once at construction, and getId and getLocalId both build on it, e.g. host "node1"
     * with id 7 gives "node1:7".
     */
    private  final long myUID = allocateNewId();
    private  final String host;
    private  final int port;
    /**
     * Milliseconds open() waits for the client to report a connection; defaults to 10000 and is
     * changed by setTimeout.
     */
    private int authTimeout;

    public fRDMADriver(String host, int port, fLoginContext xContext ) throws IOException
    {
        super( xContext );
        this.host = host;
        this.port = port;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma);
        this.authTimeout = 10000;
        // The streams are taken from the client straight after construction, before open() has
        // confirmed the connection, so the base driver holds them from the start.
        this.client = new RDMAClient(host , port );
        setInputStream(client.getInputStream());
        setOutputStream(client.getOutputStream());
        
    }

    fRDMADriver(RDMAClient xClient, fLoginContext xContext )
    {
        super( xContext );
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma);
        // No remote host or port is recorded for an accepted client, so getId yields ":" plus the
        // unique id and getConnectionDetails reports an empty host and port 0.
        this.host = "";
        this.port = 0;
        client = xClient;
        
        setInputStream(client.getInputStream());
        setOutputStream(client.getOutputStream());
    }
    
    
    /**
     * Waits until the client reports it is connected, or the timeout expires.
     */
    private  void waitForCompletion(long timeout) throws IOException
    {           
    	// Polls about every millisecond; with the default 10000 it waits roughly ten seconds. A
    	// timeout of zero or less skips the loop and checks the connection only once.
    	long deadline = System.currentTimeMillis() + timeout;
    	while ( !client.isConnected() && deadline > System.currentTimeMillis() )
    	{
    		// An interrupt only ends the current sleep; polling goes on until connected or past
    		// the deadline.
    		try{Thread.sleep(1);}catch(InterruptedException ie){}
    	}
    	if ( !client.isConnected() )
        {
            throw new IOException("Connection establishment timed out");
        }
    }

    /**
     * Open the connection.
     * 
     * @throws IOException
     * @see com.zalvavio.foundation.drivers.fInputDriver#open()
     */
    public void open() throws IOException
    {
        try
        {
            // The timeout is read at call time, so setTimeout has to be called before open to have
            // any effect.
            waitForCompletion(authTimeout);
        }
        catch (IOException e)
        {
            // On timeout the client is closed before rethrowing, and the base open is never
            // reached.
            this.client.close();
            
            throw e;
        }
        super.open();
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: RDMA: " + getId() + " connected.");
        }
    }

    
    
    /**
     * Closes the client associated with this connection
     * 
     * @throws IOException
     * @see com.zalvavio.foundation.drivers.fInputDriver#close()
     */
    public void close() throws IOException
    {
    	// The client goes first, so the base close runs after the transport has already been shut.
    	this.client.close();
    	
        super.close();
    }

    /**
     * Gets the subject.
     * 
     * @return the subject
     * @see com.zalvavio.foundation.drivers.fDriver#getSubject()
     */
    public fSubject getSubject()
    {
        // Without a set subject a fresh anonymous subject is built on every call and not stored,
        // so mySubject stays null.
        if (mySubject == null)
        {
            return new fSubject("anonymous@localhost");
        }
        return mySubject;
    }

    /**
     * Sets the subject.
     * 
     * @param xSubject
     * @see com.zalvavio.foundation.drivers.fDriver#setSubject(com.zalvavio.foundation.security.fSubject)
     */
    public void setSubject(fSubject xSubject)
    {
        mySubject = xSubject;
    }

    /**
     * @param timeout
     * @see com.zalvavio.foundation.drivers.fDriver#setTimeout(int)
     */
    public void setTimeout(int timeout)
    {
        authTimeout = timeout;
    }

    /**
     * Returns the login timeout.
     * 
     * @return authTimeout
     * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
     */
    public int getTimeout()
    {
        return authTimeout;
    }

    /**
     * Gets the id for this connection
     * 
     * @return myID
     * @see com.zalvavio.foundation.drivers.fDriver#getId()
     */
    public String getId()
    {
        if (myID == null)
        {
            // Built lazily and cached; host is final, so the cached value cannot go stale.
            myID = host + ":" + myUID;
        }
        return myID;
    }
    
    /**
     * Gets the local id for this connection
     * 
     * @return myLocalID
     */
    public String getLocalId()
    {
        if (myLocalID == null)
        {
            myLocalID = host + ":" + getLocalPort();
        }
        return myLocalID;
    }
    public int getLocalPort()
    {        
    	// Reports the unique id rather than a network port, so getLocalId yields the same string
    	// as getId, e.g. "node1:7" for both.
    	return (int) myUID;
    }

    /**
     * @return false
     */
    public boolean supportAsyncReading()
    {
        return false;
    }
    
    /**
     * @return false
     */
    public boolean supportAsyncWriting()
    {
        return false;
    }
    
    /**
     * @see com.zalvavio.foundation.base.fConnection#getConnectionDetails()
     */
    public fConnectionDetails getConnectionDetails()
    {
        // A new details object is built on every call from the recorded host and port.
        return new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma, host, port, "");
    }
    
    /**
     * @return false
     * @see com.zalvavio.foundation.drivers.fDriver#isSecure()
     */
    public boolean isSecure()
    {
        return false;
    }

    /**
     * @return false
     */
    public boolean isRequireClientAuth() 
    {
        return false;
    }
}
