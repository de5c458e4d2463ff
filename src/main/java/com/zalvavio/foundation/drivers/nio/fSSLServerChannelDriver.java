/*
 * SSL variant of the server channel driver: it fills the selector pool with SSL selector threads
 * and uses an SSLChannelFactory built from the config, which must be an fBaseSSLConfig. Each
 * accepted socket becomes an fSSLChannelDriver bound to the current round-robin selector thread
 * and buffer manager. Accept scheduling is held back until that driver reports a finished TLS
 * handshake, and only then is it passed to the base class.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannelFactory;
import com.zalvavio.foundation.drivers.nio.ssl.SSLSelectorThread;
import com.zalvavio.foundation.security.fDriverMonitorEntry;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class fSSLServerChannelDriver extends fServerChannelDriver {

	public fSSLServerChannelDriver(String name, fBaseDriverConfig config,
			fAcceptHandler handler, fConnectionDetails.PROTOCOL_IDENTIFIER identifier)
			throws IOException {

		super(name, config, handler, identifier);
	}

	/**
	 * Called from the base constructor before this subclass's constructor body runs, so it may
	 * depend only on the config argument and inherited fields.
	 */
	protected void setupSelectors(fBaseDriverConfig config) throws IOException {
		myMonitor = new SelectorThread[config.getSelectorPoolSize()];

		for (int i = 0; i < myMonitor.length; i++)
			myMonitor[i] = new SSLSelectorThread(config.getName()
					+ " NIO Selector thread:" + i);

		// The cast fails, and so does construction, if the config is not an fBaseSSLConfig.
		myFactory = new SSLChannelFactory((fBaseSSLConfig) config);
		myBufferManager = fNIOManager.getBufferManager();
	}

	@Override
	protected fDriver createDriver(SocketChannel socketChannel)
			throws Exception {
		// Uses the current selector and buffer indices; setupNewDriver then advances both for the
		// next connection.
		fSSLChannelDriver driver = new fSSLChannelDriver(socketChannel,
				myContext, myMonitor[mySelectorIdx],
				myBufferManager[this.myBufferIdx], myFactory,
				((fBaseSSLConfig) config).getCertRequired());

		setupNewDriver(driver);

		return driver;
	}

	@Override
	protected void scheduleDriverAccept(final fDriver driver, fDriverMonitorEntry entry) {
		final fSSLChannelDriver sslDriver = (fSSLChannelDriver) driver;
		// Replaces immediate scheduling: the accept handler sees the driver only after its
		// handshake completes.
		sslDriver.addHandshakeCompletedListener(new HandshakeComplete(sslDriver, entry));
	}

	private class HandshakeComplete implements HandshakeCompletedListener {
		private final fSSLChannelDriver myChannel;
		private final fDriverMonitorEntry entry;

		public HandshakeComplete(fSSLChannelDriver myChannel, fDriverMonitorEntry entry) {
			this.myChannel = myChannel;
			this.entry = entry;
		}

		public void handshakeCompleted(HandshakeCompletedEvent event) {
			// The listener removes itself first, and the qualified super call runs the base
			// scheduling directly, since this class's override would only register another
			// listener.
			myChannel.removeHandshakeCompletedListener();
			fSSLServerChannelDriver.super.scheduleDriverAccept(myChannel, entry);
		}

	}
}
