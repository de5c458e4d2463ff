/*
 * Accepts plain TCP connections and wraps each in a driver. The constructor gets a login context
 * for the protocol identifier, attaches the config's connection validator and records the socket
 * buffer sizes. It then builds the selector pool, channel factory and buffer managers, which
 * subclasses can override, binds the listening socket, and starts. performAccept takes one socket
 * and sizes its buffers, and createDriver wraps it; setupNewDriver hands out selector threads and
 * buffer managers round-robin. close signals each selector thread and closes the listening socket.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class fServerChannelDriver extends fServerDriver {
	private ServerSocketChannel myServerSocket;
	protected final AbstractServerLoginContext myContext;
	protected SelectorThread[] myMonitor;
	fBufferManagement[] myBufferManager;
	/**
	 * Next selector and buffer slots to assign; each wraps to 0 at its pool's length.
	 */
	int mySelectorIdx = 0;
	int myBufferIdx = 0;
	protected ChannelFactory myFactory;

	private final int myRecvBufferSize;
	private final int mySendBufferSize;

	public fServerChannelDriver(String name, fBaseDriverConfig config,
			fAcceptHandler handler, fConnectionDetails.PROTOCOL_IDENTIFIER identifier)
			throws IOException {

		super(name, handler, config, identifier, false);

		this.myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier());
		this.myContext.setConnectionValidator(fSubjectHelper.loadValidator(config));
		this.myRecvBufferSize = config.getReadBufferSize();
		this.mySendBufferSize = config.getWriteBufferSize();
		// Selectors and factory are built before binding, and start() runs last, once the
		// selectors, factory and bound socket all exist.
		setupSelectors(config);
		createServerSocket(config);
		start();
	}

	private void createServerSocket(fBaseDriverConfig config)
			throws IOException {
		try {
			this.myServerSocket = ServerSocketChannel.open();
			this.myServerSocket.socket().setReceiveBufferSize(this.myRecvBufferSize);
		} catch (IOException e) {
			fFile.checkException(e);
		}

		InetSocketAddress address;
		if (config.getAdapter().equalsIgnoreCase("0.0.0.0")) {
			address = new InetSocketAddress(config.getPort());
		} else {
			address = new InetSocketAddress(config.getAdapter(),
					config.getPort());
		}

		this.myServerSocket.socket().bind(address, config.getBacklog());
	}

	protected void setupSelectors(fBaseDriverConfig config)
			throws IOException {

		this.myMonitor = new SelectorThread[config.getSelectorPoolSize()];

		for (int i = 0; i < this.myMonitor.length; i++) {
			this.myMonitor[i] = new SelectorThread(
					config.getName() + " NIO Selector thread:" + i);
		}

		this.myFactory = new PlainChannelFactory();
		this.myBufferManager = fNIOManager.getBufferManager();
	}

	public void close() throws IOException {
		super.close();
		// Skips a missing pool or empty slots so close never fails on them.
		if (myMonitor != null) {
			for (SelectorThread element : myMonitor) {
				if (element != null)
					element.signalClose();
			}
		}
		if (this.myServerSocket != null) {
			this.myServerSocket.close();
		}
	}

	public fDriver performAccept() throws IOException {
		SocketChannel channel = this.myServerSocket.accept();
		fJDKHelper.setupSocket(channel.socket(), this.myRecvBufferSize, this.mySendBufferSize);

		// The peer address is used only to label a wrapped error, and stays empty if the lookup
		// throws.
		String host = "";
		try {

			if (channel.isOpen())
				host = channel.socket().getInetAddress().getHostAddress();
		} catch (Throwable e) {

		}

		try {
			return createDriver(channel);
		} catch (Exception e) {
			// While the driver is active, the channel is closed and an IOException carrying the
			// cause, the host and the original stack trace is thrown; otherwise null is returned.
			if (isActive) {
				try {
					channel.close();
				} catch (Throwable e1) {
				}
				IOException ex = new IOException(e + "< " + host + " >");
				ex.setStackTrace(e.getStackTrace());
				throw ex;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the local host's IP address rather than the configured driver name.
	 */
	public String getName() throws IOException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	protected fDriver createDriver(SocketChannel socketChannel)
			throws Exception {
		fChannelDriver driver = new fChannelDriver(socketChannel,
				this.myContext, this.myMonitor[this.mySelectorIdx],
				this.myBufferManager[this.myBufferIdx], this.myFactory);

		setupNewDriver(driver);

		return driver;
	}

	/**
	 * Indices advance separately because the two pools can differ in size: with 3 selectors and 2
	 * buffer managers, successive drivers get selector 0,1,2,0 and buffers 0,1,0,1.
	 */
	void setupNewDriver(fDriver driver) {
		// Applies the authentication timeout to each new driver.
		driver.setTimeout(this.config.getAuthTimeOut());
		this.mySelectorIdx += 1;
		if (this.mySelectorIdx == this.myMonitor.length)
			this.mySelectorIdx = 0;
		myBufferIdx += 1;
		if (myBufferIdx == this.myBufferManager.length)
			myBufferIdx = 0;
	}

	protected boolean isEnablePolicyServer() {
		// False for any config that is not an fSocketConfig.
		return this.config instanceof fSocketConfig && ((fSocketConfig) this.config).isEnablePolicyServer();
	}
}
