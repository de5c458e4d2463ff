/*
 * Creates and tunes plain TCP client sockets and chooses between NIO-channel and blocking server
 * drivers, for plain or SSL listeners. Every socket gets no-delay, keep-alive, linger off and
 * large buffers, and an NIO driver is used only when the configuration allows it and the NIO
 * manager reports it is available.
 */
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

public class fDefaultSocketHelper {
	/**
	 * 1024*1280 = 1,310,720 bytes; both sizes are mutable statics, read each time setupSocket
	 * runs.
	 */
	public static int defaultSendBufferSize = 1024*1280;
	public static int defaultReceiveBufferSize = 1024*1280;

	/**
	 * Binds to an ephemeral local address and applies the options before connecting, so the buffer
	 * sizes are in place before the TCP handshake; a failed connect closes the socket and attaches
	 * any close error as suppressed.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		Socket s = new Socket();
		try {
			s.bind(null);
			setupSocket(s);
			InetSocketAddress socketAddress = new InetSocketAddress(host,port);
			s.connect(socketAddress, fConnectionSettings.getSocketConnectTimeout());
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		return s;
	}

	public void setupSocket(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		// With linger turned off, the 100-second value is ignored.
		s.setSoLinger(false, 100);
		s.setReceiveBufferSize(defaultReceiveBufferSize);
		s.setSendBufferSize(defaultSendBufferSize);
		s.setKeepAlive(true);
	}

	/**
	 * Applies the defaults first and then overrides them, so recv and send win over the static
	 * sizes.
	 */
	public void setupSocket(Socket s, int recv, int send) throws IOException {
		setupSocket(s);
		s.setSendBufferSize(send);
		s.setReceiveBufferSize(recv);
	}

	/**
	 * NIO needs both the configuration flag and fNIOManager availability; failing either gives the
	 * blocking socket driver.
	 */
	public fServerDriver getServerDriver(String label, fBaseDriverConfig config, fAcceptHandler handler,
			fConnectionDetails.PROTOCOL_IDENTIFIER proto) throws IOException {
		if (config.isAllowNIO() && fNIOManager.available()) {
			fConstants.logger.log("Starting Socket driver with NIO support");
			return new fServerChannelDriver(label,config,handler, proto);
		}
		fConstants.logger.log("Starting Socket driver without NIO support");
		return new fServerSocketDriver(label,config,handler, proto);
	}
	
	public fServerDriver getSSLServerDriver(String label, fBaseDriverConfig config, fAcceptHandler handler,
			fConnectionDetails.PROTOCOL_IDENTIFIER proto) throws IOException {
		if (config.isAllowNIO() && fNIOManager.available()) {
			fConstants.logger.log("Starting SSL driver with NIO support");
			return new fSSLServerChannelDriver(label,config,handler, proto);
		}
		fConstants.logger.log("Starting SSL driver without NIO support");
		return new fSSLServerSocketDriver(label,config,handler, proto);
	}

	public void close(Socket sock) throws IOException {
		sock.close();
	}

}
