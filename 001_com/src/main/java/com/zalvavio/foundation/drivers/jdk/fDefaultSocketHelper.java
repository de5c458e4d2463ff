package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fSSLServerSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.fSSLServerChannelDriver;
import com.zalvavio.foundation.drivers.nio.fServerChannelDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Default implementation of the server socket helper, this helper creates raw java sockets and does no special
 * implementation
 */
public class fDefaultSocketHelper
{
    /**
     * 10 * 128 * 1024 = 1,310,720 bytes (1.25 MiB). The value is not final, so a change applies to
     * sockets set up afterwards. The OS may cap the actual size.
     */
    public static int defaultSendBufferSize = 10 * 128 * 1024;
    public static int defaultReceiveBufferSize = 10 * 128 * 1024;

    /**
     * Creates a socket instance which connecting to the supplied host and port
     * @param pHost hostname to connect to
     * @param pPort port to connect to
     * @return connected socket
     * @throws IOException if a problem occurs
     */
    public Socket createSocket(String pHost,int pPort) throws IOException
    {
        //
        //Create the new socket so we can ensure all parameters
        //are set before a connection is initiated
        Socket newSocket = new Socket();
        try
        {
            // Binds to a wildcard address and an ephemeral port so options are set before connecting.
            // A receive buffer above 64K only takes full effect if set before connect.
            newSocket.bind(null);
            setupSocket(newSocket);
            // A connect timeout of zero means waiting indefinitely.
            newSocket.connect(new InetSocketAddress(pHost, pPort),
                    fConnectionSettings.getSocketConnectTimeout());
        }
        catch (IOException e)
        {
            try
            {
                newSocket.close();
            }
            catch (IOException closeException)
            {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        return newSocket;
    }

    /**
     * Opens the connected socket and sets up for performence by disabling the nagle algorithm
     * @param pSocket pSocket
     * @throws IOException 
     */
    public void setupSocket(Socket pSocket) throws IOException
    {
        // We always set TCP_NO_DELAY to have minimum latency for publish calls
        pSocket.setTcpNoDelay(true);

        // Disable linger so close returns immediately
        pSocket.setSoLinger(false, 100);

        // When linger is disabled, the 100 passed above is ignored.
        pSocket.setReceiveBufferSize(defaultReceiveBufferSize);
        pSocket.setSendBufferSize(defaultSendBufferSize);
        
        // Keepalive probes let dead peers on idle connections be detected.
        pSocket.setKeepAlive(true);
    }
    
    /**
     * Opens the connected socket and sets up for performance by disabling the nagle algorithm
     * @param pSocket pSocket
     * @throws IOException 
     */
    public void setupSocket(Socket pSocket, int pReceiveBufferSize, int pSendBufferSize) throws IOException
    {
        // Defaults are applied first and the explicit sizes then override them. On an already
        // connected socket, a receive size above 64K may not take full effect.
        setupSocket(pSocket);
        pSocket.setSendBufferSize(pSendBufferSize);
        pSocket.setReceiveBufferSize(pReceiveBufferSize);
    }

    /**
     * Closes the socket
     * @param pSocket socket to close
     * @throws IOException 
     */
    public void close(Socket pSocket) throws IOException
    {

        pSocket.close();

    }
    
    /**
     * Returns an appropriate server driver based on configuration and JVM enabled
     * @param pConfig used to initialize the driver instance
     * @param pHandler the main Accept Handler this driver will pass accepted connections to 
     * @param pProtocol in use
     * @return An initialized server driver
     * @throws IOException raised if load fails
     */
    public fServerDriver getServerDriver(fBaseDriverConfig pConfig,fAcceptHandler pHandler, fConnectionDetails.PROTOCOL_IDENTIFIER pProtocol) throws IOException
    {
        // NIO is used only when the config allows it and fNIOManager reports it available.
        // Otherwise a blocking socket driver is used.
        boolean nioAllowed = pConfig.isAllowNIO() && fNIOManager.available();
        if (nioAllowed)
        {
            fConstants.logger.log("Starting Socket driver with NIO support");    
            return new fServerChannelDriver(pConfig,pHandler,pProtocol);
        }
        else 
        {
            fConstants.logger.log("Starting Socket driver without NIO support");    
            return new fServerSocketDriver(pConfig,pHandler,pProtocol);
        }
    }
    
    /**
     * Returns an appropriate SSL server driver based on configuration and JVM enabled
     * @param pConfig used to initialize the driver instance
     * @param pHandler accept handler to pass connections to 
     * @param pProtocol protocol the driver supports
     * @return intialized server driver
     * @throws IOException 
     */
    public fServerDriver getSSLServerDriver(fBaseDriverConfig pConfig,fAcceptHandler pHandler, fConnectionDetails.PROTOCOL_IDENTIFIER pProtocol) throws IOException
    {
        // Same rule as getServerDriver, choosing between the SSL drivers.
        boolean nioAllowed = pConfig.isAllowNIO() && fNIOManager.available();
        if (nioAllowed)
        {
            fConstants.logger.log("Starting SSL driver with NIO support");    
            return new fSSLServerChannelDriver(pConfig,pHandler,pProtocol);
        }
        else 
        {
            fConstants.logger.log("Starting SSL driver without NIO support");    
            return new fSSLServerSocketDriver(pConfig,pHandler,pProtocol);
        }
    }
}
