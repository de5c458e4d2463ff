package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class allows fDriver objects to be created by listening on a
 * ServerSocket for connections.
 * 
 */
public class fServerSocketDriver extends fServerDriver {
	/**
	 * Login context shared by every accepted connection of this listener, looked up once from the
	 * protocol.
	 */
	final AbstractServerLoginContext myContext;

	private final ServerSocket myServerSocket;
	private final int myRecvBufferSize;
	private final int mySendBufferSize;

	/**
	 * Constructor.
	 * 
	 * @param sName
	 *            a name for the driver
	 * @param dc
	 *            the configuration to use
	 * @param eh
	 *            the accept handler to use
	 * @param protocolIdentifier
	 *            the protocol identifier
	 * @exception IOException
	 *                if it fails to initialize correctly
	 */
	public fServerSocketDriver(String sName, fBaseDriverConfig dc, fAcceptHandler eh,
			fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier) throws IOException {
		super(sName, eh, dc, protocolIdentifier, false);
		// getProtocolIdentifier() relies on the super constructor having stored the identifier, so
		// this must follow it.
		myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier());
		myRecvBufferSize = dc.getReadBufferSize();
		mySendBufferSize = dc.getWriteBufferSize();
		// The socket is bound before start(), so accept calls never see an unbound socket; a bind
		// failure aborts construction.
		myServerSocket = createServerSocket(dc);
		start();
	}

	ServerSocket createServerSocket(fBaseDriverConfig dc) throws IOException {
		// Created unbound so the receive buffer size can be set before bind, when it still affects
		// the window offered to accepted connections.
		final ServerSocket serverSocket = new ServerSocket();
		try {
			serverSocket.setReceiveBufferSize(dc.getReadBufferSize());
			InetSocketAddress inetSocketAddress;
			// The wildcard adapter binds all interfaces through the port-only constructor instead
			// of resolving the address.
			if (dc.getAdapter().equals("0.0.0.0")) {
				inetSocketAddress = new InetSocketAddress(dc.getPort());
			} else {
				inetSocketAddress = new InetSocketAddress(InetAddress.getByName(dc.getAdapter()), dc.getPort());
			}
			serverSocket.bind(inetSocketAddress, dc.getBacklog());
			return serverSocket;
		} catch (IOException exception) {
			// Closes the half-built socket on failure so the port and handle are released, then
			// rethrows the original error; close errors are dropped.
			try {
				serverSocket.close();
			} catch (IOException ignore) {
			}
			throw exception;
		}
	}

	protected fDriver createDriver(Socket s) throws Exception {
		return new fSocketDriver(s, myContext);
	}

	public fDriver performAccept() throws IOException {
		Socket s = myServerSocket.accept();
		try {
			// Buffer sizes come from the configuration read at construction, not from the socket
			// defaults.
			fJDKHelper.setupSocket(s, myRecvBufferSize, mySendBufferSize);
			// The read timeout bounds how long a new client may take to authenticate; any driver
			// creation failure closes the socket and is rethrown as an IOException carrying only
			// its text.
			s.setSoTimeout(config.getAuthTimeOut());
			return createDriver(s);
		} catch (Exception e) {
			try {
				s.close();
			} catch (IOException closeEx) {
				fConstants.logger.debug(closeEx);
			}
			throw new IOException(e.toString());
		}
	}

	/**
	 * Overridden close method that closes the ServerSocket also.
	 */
	public void close() throws IOException {
		super.close();
		if (myServerSocket != null) {
			myServerSocket.close();
		}
	}

	/**
	 * @exception IOException
	 *                if it is unable to retrieve the local host address.
	 */
	public String getName() throws IOException {
		// Returns the local host address, not the driver name passed in or the bound adapter.
		return InetAddress.getLocalHost().getHostAddress();
	}

	@Override
	protected boolean isEnablePolicyServer() {
		// Only socket configurations carry the policy server flag; any other configuration means
		// it is off.
		return (config instanceof fSocketConfig) ? ((fSocketConfig) config).isEnablePolicyServer() : false;
	}

}
