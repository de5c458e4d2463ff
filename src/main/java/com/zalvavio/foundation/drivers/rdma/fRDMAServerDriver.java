package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The server side implementation of the fRDMADriver. It accepts incoming
 * RDMA clients and wraps each in an fRDMADriver.
 */
public class fRDMAServerDriver extends fServerDriver
{
    /**
     * One login context is shared by every driver this server accepts.
     */
    private final AbstractServerLoginContext myContext;
    private final RDMAServer myServer;

    /**
     * Class constructor
     * 
     * @param xConfiguration
     * @param xHandler
     * @throws IOException
     */
    public fRDMAServerDriver(String xName, fRDMAConfig xConfiguration, fAcceptHandler xHandler) throws IOException
    {
        super(xName,xHandler,xConfiguration,xConfiguration.getProtocolIdentifier(),false);
                     
        myContext = ServerLoginContextFactory.getContext( getProtocolIdentifier() );
        myServer = new RDMAServer(xConfiguration.getPort());
        // start() is called only after myContext and myServer are assigned, because performAccept
        // uses both.
        start();
    }

    /**
     * @throws IOException
     * @see com.zalvavio.foundation.drivers.fServerDriver#close()
     */
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
        	// Runs in finally, so the RDMA server is released even if the base class close throws.
        	myServer.close();
        }
    }

    /**
     * Accept an incoming RDMA client and wrap it in a driver.
     * 
     * @return fRDMADriver
     * @see com.zalvavio.foundation.drivers.fServerDriver#performAccept()
     */
    public fDriver performAccept() throws IOException
    {
    	RDMAClient client = myServer.accept();
        try
        {
            return new fRDMADriver(client, myContext);
        }
        catch (Exception e)
        {
            // Only the text of the original exception is kept. The exception itself is not
            // attached as the cause.
            throw new IOException(e.toString());
        }
    }

    /**
     * @param xDriver
     * @return true
     * @see com.zalvavio.foundation.drivers.fServerDriver#validate(com.zalvavio.foundation.drivers.fDriver)
     */
    public boolean validate(fDriver xDriver) throws IOException
    {
        // Every accepted driver is accepted without further checks.
        return true;
    }

    /**
     * @see com.zalvavio.foundation.drivers.fServerDriver#getName()
     */
    public String getName() throws IOException
    {
        // Reports the local host address, not the port the server listens on.
        return InetAddress.getLocalHost().getHostAddress();
    }
}
