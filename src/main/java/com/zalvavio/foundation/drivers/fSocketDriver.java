package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A driver that uses a Socket as its communications channel. This driver is
 * buffered.
 */
public class fSocketDriver extends fDriver {
	Socket mySocket;

	/**
	 * Leaves the socket unset; a subclass must assign mySocket and call socketSetup() before
	 * streams are used.
	 */
	fSocketDriver(fLoginContext context) {
		super(context);
	}

	/**
	 * Constructor with socket and a login context.
	 * 
	 * @param s
	 *            the socket to use
	 * @param context
	 *            the login context to use
	 * @exception IOException
	 */
	public fSocketDriver(Socket s, fLoginContext context) throws IOException {
		super(context);
		mySocket = s;
		// Fixed to the plain socket protocol; subclasses that reuse this path may set a different
		// one afterwards.
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		socketSetup();
	}

	/**
	 * Constructor with a host and port.
	 * 
	 * @param host
	 *            the remote host to connect to
	 * @param port
	 *            the remote port to connect to
	 * @param context
	 *            the login context to use
	 * @exception IOException
	 * */
	public fSocketDriver(String host, int port, fLoginContext context) throws IOException {
		super(context);
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		init(host, port);
	}

	/**
	 * An initializer method used by the constructors.
	 */
	void init(String host, int port) throws IOException {
		createSocket(host, port);
		try {
			// Failure to tune socket options is logged, not fatal: the connection still works with
			// default options.
			fJDKHelper.setupSocket(mySocket);
		} catch (Exception e) {
			fConstants.logger.info("Unable to set socket options for optimal performance : " + e.getMessage());
		}
		socketSetup();
	}

	protected void createSocket(String host, int port) throws IOException {
		mySocket = fJDKHelper.createSocket(host, port);
	}

	/**
	 * Sets up the input and output streams for the socket.
	 */
	void socketSetup() throws IOException {
		// The socket streams are wrapped so each read and flush records activity before buffering,
		// letting idle time be tracked.
		setInputStream(createInputStream(new BufferedInputStream(new SocketInput(mySocket.getInputStream()))));
		setOutputStream(createOutputStream(new BufferedOutputStream(new SocketOutput(mySocket.getOutputStream()))));
	}

	/**
	 * This driver does not support asynchronous reading.
	 * 
	 */
	public boolean supportAsyncReading() {
		return false;
	}

	/**
	 * This driver does not support asynchronous writing.
	 * 
	 */
	public boolean supportAsyncWriting() {
		return false;
	}

	/**
	 * This method returns an ID string that is of the form host:port.
	 * 
	 */
	public String getId() {
		// Computed once and cached; IPv6 addresses are bracketed so the trailing colon and port
		// stay unambiguous.
		if (myID == null) {
			if (mySocket.getInetAddress() instanceof Inet6Address) {
				myID = "[" + mySocket.getInetAddress().getHostAddress() + "]:" + mySocket.getPort();
			} else {
				myID = mySocket.getInetAddress().getHostAddress() + ":" + mySocket.getPort();
			}
		}

		return (myID);
	}

	/**
	 * Get local ID
	 *
	 * @return ID Some id for your driver.
	 **/
	public String getLocalId() {
		if (myLocalID == null) {
			// Bracketing is chosen by the remote address type, applied here to the local address.
			if (mySocket.getInetAddress() instanceof Inet6Address) {
				myLocalID = "[" + mySocket.getLocalAddress().getHostAddress() + "]:" + mySocket.getLocalPort();
			} else {
				myLocalID = mySocket.getLocalAddress().getHostAddress() + ":" + mySocket.getLocalPort();
			}
		}
		return myLocalID;
	}

	public int getLocalPort() {
		return mySocket.getLocalPort();
	}

	/**
	 * This method returns the socket timeout currently in use.
	 * 
	 */
	public int getTimeout() {
		try {
			return mySocket.getSoTimeout();
		} catch (Exception e) {
			// Any failure reading the timeout reports 0, which the socket API treats as no
			// timeout.
			return 0;
		}
	}

	/**
	 * This method allows the socket timeout to be set.
	 * 
	 */
	public void setTimeout(int timeout) {
		try {
			mySocket.setSoTimeout(timeout);
		} catch (Exception e) {
			fConstants.logger.error("Unable to set time out on socket : Exception > " + e.getMessage());
		}
	}

	/**
	 * This method is used to obtain a fConnectionDetails object for this
	 * driver. The object will be filled in with the resolved remote host
	 * and the local port of the socket connection.
	 * 
	 */
	public fConnectionDetails getConnectionDetails() {
		int port = 0;
		fConnectionDetails.PROTOCOL_IDENTIFIER pid = fConnectionDetails.PROTOCOL_IDENTIFIER.nsp;
		// Resolved before the try, so a slow reverse lookup delays the call and its result is kept
		// even if later fields fail.
		String hostname = fReverseDNSUtility.resolveAddress(mySocket.getInetAddress());

		try {
			pid = getProtocolIdentifier();
			// Reports the local port, not the remote one; on failure the defaults of nsp and port
			// 0 are kept.
			port = mySocket.getLocalPort();
		} catch (Exception e) {
		}
		return new fConnectionDetails(pid, hostname, port, "");
	}

	/**
	 * This method closes the Socket associated with this driver.
	 * 
	 */
	public void close() throws IOException {
		super.close();
		try {
			// Disables linger so close returns without waiting for unsent data; the 10 is ignored
			// when linger is off.
			mySocket.setSoLinger(false, 10);
		} catch (Exception e) {
			// ignore.
		}
		mySocket.close();
		if (fConstants.logger.isDebugEnabled()) {
			// getId() caches before close or reads the closed socket's remembered address, so
			// logging after close still works.
			fConstants.logger.debug("Protocol: NSP: " + getId() + " disconnected.");
		}
	}

	/**
	 * This class is required to record the lastRead time for this socket.
	 * 
	 */
	public class SocketInput extends InputStream {
		private InputStream mySource;

		SocketInput(InputStream source) {
			mySource = source;
		}

		public int available() throws IOException {
			return mySource.available();
		}

		public int read(byte[] buf) throws IOException {
			// Activity is recorded before the read call, so a read that then blocks still counts
			// as recent activity.
			setLastRead();
			return mySource.read(buf);
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			setLastRead();
			return mySource.read(buf, off, len);
		}

		public int read() throws IOException {
			setLastRead();
			return mySource.read();
		}

		public long skip(long count) throws IOException {
			throw new IOException("Not Supported");
		}

		public void close() throws IOException {
			// Closing goes through the driver's close, which closes the socket; closing this
			// stream alone always fails.
			throw new IOException("Not Supported");
		}

		public synchronized void mark(int readlimit) {
			throw new Error("Not Supported");
		}

		public synchronized void reset() throws IOException {
			throw new IOException("Not Supported");
		}

		public boolean markSupported() {
			throw new Error("Not Supported");
		}

	}

	/**
	 * This class is required to record the lastWrite time for this socket.
	 * 
	 */
	public class SocketOutput extends OutputStream {
		private OutputStream mySource;

		SocketOutput(OutputStream source) {
			mySource = source;
		}

		public void flush() throws IOException {
			// Only flush records write time; bytes written without a flush do not count as
			// activity.
			setLastWrite();
			mySource.flush();
		}

		public void write(byte[] buf) throws IOException {
			mySource.write(buf);
		}

		public void write(byte[] buf, int off, int len) throws IOException {
			mySource.write(buf, off, len);
		}

		public void write(int c) throws IOException {
			mySource.write(c);
		}

	}

	public InetAddress getLocalAddress() {
		return this.mySocket.getLocalAddress();
	}

}
