package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This is the class responsible for listening on a port for incoming TCPIP
 * socket connections and creating a socket driver for each accepted socket.
 * <p>
 * 
 */
public class fServerSocketDriver extends fServerDriver
{
	/**
	 * Resolved once at class load. If the lookup fails, "localhost" is used.
	 */
	static String sMyHostName = hostName();

	private static String hostName()
	{
		try
		{
			String tmpString = InetAddress.getLocalHost().getHostName();
			return tmpString;
		}
		catch (Exception ex)
		{
			fConstants.logger.debug(ex);
			return "localhost";
		}
	}

	ServerSocket myServerSocket;
	protected int myTimeout;
	protected AbstractServerLoginContext myContext;

	private int myRecvBufferSize;
	private int mySendBufferSize;

	/**
	 * Sets up the server listening socket as configured. Throws an
	 * exception if it is not possible to start the driver
	 * 
	 * @param driverConfig
	 *            The configuration holding the adapter and port to listen on
	 * @param handler
	 *            The handler to pass new sessions to
	 * @param protoID
	 *            The protocol identifier of this driver
	 */
	public fServerSocketDriver(fBaseDriverConfig driverConfig, fAcceptHandler handler, fConnectionDetails.PROTOCOL_IDENTIFIER protoID) throws IOException
	{
		super(handler, driverConfig, protoID, false);

		// The policy-server flag is read only from fSocketConfig. Any other config passes false.
		myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier(), 
				(driverConfig instanceof fSocketConfig) ? ((fSocketConfig)driverConfig).isEnablePolicyServer() : false);
		myRecvBufferSize = driverConfig.getReadBufferSize();
		mySendBufferSize = driverConfig.getWriteBufferSize();
		// The socket is bound and myTimeout set before start() is called.
		createServerSocket(driverConfig);
		myTimeout = driverConfig.getAuthTimeOut();

		start();
	}

	protected void createServerSocket(fBaseDriverConfig driverConfig) throws IOException
	{
		myServerSocket = new ServerSocket();
		// Set before bind so the size also covers sockets accepted later, including sizes above 64
		// KB.
		myServerSocket.setReceiveBufferSize(driverConfig.getReadBufferSize());
		InetSocketAddress addr;
		if (driverConfig.getAdapter().equals("0.0.0.0"))
		{
			addr = new InetSocketAddress(driverConfig.getPort());
		}
		else
		{
			addr = new InetSocketAddress(InetAddress.getByName(driverConfig.getAdapter()), driverConfig.getPort());
		}
		myServerSocket.bind(addr, driverConfig.getBacklog());
	}

	/**
	 * Called in a loop to get an incoming connection
	 */
	public fDriver performAccept() throws IOException
	{
		Socket s = myServerSocket.accept();
		try
		{
			fJDKHelper.setupSocket(s, myRecvBufferSize, mySendBufferSize);
			// setup a timeout to auth
			s.setSoTimeout((myTimeout));
			return createDriver(s);
		}
		catch (Exception e)
		{
			try
			{
				s.close();
			}
			catch (IOException closeEx)
			{
				fConstants.logger.debug(closeEx);
			}
			throw new IOException(e.toString());
		}
	}

	/**
	 * Accepts every driver without further checks.
	 * 
	 * @return true
	 */
	public boolean validate(fDriver driver) throws IOException
	{
		return true;
	}

	/**
	 * Closes the server listening socket. Throws an exception if this is not
	 * possible
	 */
	public void close() throws IOException
	{
		// Accepting stops before the listening socket is closed.
		stop();
		myServerSocket.close();
		super.close();
	}

	/**
	 * @return The address of the local host
	 */

	public String getName() throws IOException
	{
		return InetAddress.getLocalHost().getHostAddress();
	}

	protected fDriver createDriver(Socket socket) throws Exception
	{
		return new fSocketDriver(socket, myContext);
	}

}
