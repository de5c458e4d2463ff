package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This is the implementation of the socket class which represents a connection
 * to a foundation server using a TCPIP socket.
 * <p>
 * 
 */
public class fSocketDriver extends fDriver
{

	Socket mySocket;

	/**
	 * Creates a driver without a socket
	 */
	fSocketDriver(fLoginContext ctx)
	{
		super(ctx);
	}

	/**
	 * Wraps an already connected socket.
	 * 
	 * @param s
	 *            A socket object that has already been created
	 * @throws IOException
	 *             If it is not possible to setup the socket
	 */
	public fSocketDriver(Socket s, fLoginContext ctx) throws IOException
	{
		// Wraps an accepted socket. The streams are set up at once, with no socket options applied
		// here.
		super(ctx);
		mySocket = s;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		socketSetup();
	}

	/**
	 * Connects the driver to the specified server automatically.
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The port to connect to
	 * @throws IOException
	 *             If it is not possible to setup the connection
	 */
	public fSocketDriver(String host, int port, fLoginContext ctx) throws IOException
	{
		super(ctx);
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		init(host, port);
	}

	/**
	 * createSocket can be overridden by subclasses. Failing to set socket options is only logged,
	 * and setup goes on.
	 */
	void init(String host, int port) throws IOException
	{
		createSocket(host, port);
		try
		{
			fJDKHelper.setupSocket(mySocket);
		}
		catch (Exception e)
		{
			fConstants.logger.info("Unable to set socket options for optimal performance : " + e.getMessage());
		}
		socketSetup();
	}

	/**
	 * @return If this driver is secure
	 */
	public boolean isSecure()
	{
		return false;
	}

	/**
	 * @return If this driver uses client auth
	 */
	public boolean isRequireClientAuth()
	{
		return false;
	}

	protected void createSocket(String host, int port) throws IOException
	{
		mySocket = fJDKHelper.createSocket(host, port);
	}

	void socketSetup() throws IOException
	{
		// Chain: socket stream, then SocketInput, then buffering, then createInputStream.
		// SocketInput sits under the buffer, so activity is recorded only when the buffer refills
		// from the socket.
		setInputStream(createInputStream(new BufferedInputStream(new SocketInput(mySocket.getInputStream()))));

		// Output mirrors input. Activity is recorded on flush, not on each buffered write.
		setOutputStream(createOutputStream(new BufferedOutputStream(new SocketOutput(mySocket.getOutputStream()))));
	}

	/**
	 * Does the underlying protocol support reading in an async manner?
	 * 
	 * @return False
	 */
	public boolean supportAsyncReading()
	{
		return false;
	}

	/**
	 * Does the underlying protocol support writings in an async manner.
	 * 
	 * @return False
	 */
	public boolean supportAsyncWriting()
	{
		return false;
	}

	/**
	 * @return The IP address:port value that this driver is connected to
	 */

	public String getId()
	{
		if (myID == null)
		{
			myID = mySocket.getInetAddress().getHostAddress() + ":" + mySocket.getPort();
		}
		return myID;
	}

	/**
	 * @return The IP address:port value of the local side.
	 */

	public String getLocalId()
	{
		if (myLocalID == null)
		{
			myLocalID = mySocket.getLocalAddress().getHostAddress() + ":" + mySocket.getLocalPort();
		}
		return myLocalID;
	}

	public int getLocalPort()
	{
		return mySocket.getLocalPort();
	}

	/**
	 * If the timeout cannot be read, 0 is returned, which for sockets also means no timeout.
	 */
	public int getTimeout()
	{
		try
		{
			return mySocket.getSoTimeout();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public void setTimeout(int timeout)
	{
		try
		{
			mySocket.setSoTimeout(timeout);
		}
		catch (Exception e)
		{
			fConstants.logger.error("Unable to set time out on socket : Exception > " + e.getMessage());
		}
	}

	/**
	 * The host comes from reverse DNS of the remote address, but the port is the local one. If the
	 * getters throw, the defaults are nsp and 0.
	 */
	public fConnectionDetails getConnectionDetails()
	{
		int port = 0;
		fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier = fConnectionDetails.PROTOCOL_IDENTIFIER.nsp;
		String host = fReverseDNSUtility.resolveAddress(mySocket.getInetAddress());
		try
		{
			protocolIdentifier = getProtocolIdentifier();
			port = mySocket.getLocalPort();
		}
		catch (Exception e)
		{
			// ignore
		}
		return new fConnectionDetails(protocolIdentifier, host, port, "");
	}

	/**
	 * Closes any streams and the socket when this session is discarded
	 * 
	 * @throws IOException
	 *             If there are any IO problems closing the socket
	 */
	public void close() throws IOException, fException
	{
		// super.close runs first. Turning linger off makes close return without waiting, and the
		// 10 is ignored while linger is off.
		super.close();
		try
		{
			mySocket.setSoLinger(false, 10);
		}
		catch (Exception e)
		{

		}
		mySocket.close();

		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Protocol: NSP: " + getId() + " disconnected.");
		}
	}

	/**
	 * Every read records activity through setLastRead. close throws, so closing a wrapping stream
	 * fails instead of closing the socket; only fSocketDriver.close closes it.
	 */
	public class SocketInput extends InputStream
	{

		private InputStream mySource;

		/**
		 * Wraps the specified InputStream
		 * 
		 * @param s
		 *            The input stream to pass reads to.
		 */
		SocketInput(InputStream s)
		{
			mySource = s;
		}

		/**
		 * This calls the underlying streams available call
		 * 
		 * @return How many bytes can be read
		 */
		public int available() throws IOException
		{
			return mySource.available();
		}

		/**
		 * Reads a block of bytes from the underlying source
		 * 
		 * @param b The byte array to read into
		 * @return The number of bytes read
		 * @throws IOException
		 *             If an exception occurs while reading from the socket
		 */
		public int read(byte[] b) throws IOException
		{
			setLastRead();
			int r = mySource.read(b);
			return r;
		}

		/**
		 * Reads a block of bytes into the byte array starting at the off set
		 * specified and reading the length of bytes requested. Returns the
		 * number of bytes read unless an IOException occurs or an end of stream
		 * detected.
		 * 
		 * @param b
		 *            The byte array to read the data into
		 * @param offset
		 *            The position within the array to start the read
		 * @param len
		 *            The number of bytes to attempt to read
		 * @return The number of bytes read into the specified array
		 * @throws IOException
		 *             If any IO exceptions occur
		 */
		public int read(byte[] b, int offset, int len) throws IOException
		{
			setLastRead();
			int r = mySource.read(b, offset, len);
			return r;
		}

		/**
		 * Reads an individual byte of data from the source stream. <br>
		 * If at the end of the stream -1 is returned.
		 * 
		 * @return The next byte read or -1 if at the end of the stream
		 * @exception IOException
		 *                if any exception occurs
		 */
		public int read() throws IOException
		{
			setLastRead();
			int r = mySource.read();
			return r;
		}

		/**
		 * Not required for this class
		 * 
		 * @exception IOException
		 *                Always thrown as not supported
		 */
		public long skip(long n) throws IOException
		{
			// Skipping is refused, so every byte must go through read and record activity.
			throw new IOException("Not Supported");
		}

		/**
		 * Not supported for this class
		 * 
		 * @exception IOException
		 *                Always thrown as not supported
		 */
		public void close() throws IOException
		{
			throw new IOException("Not Supported");
		}

		/**
		 * Not required for this class
		 * 
		 * @param lim
		 *            How long to maintain the buffer for
		 */
		public synchronized void mark(int lim)
		{
			throw new Error("Not Supported");
		}

		/**
		 * Not required for this class
		 * 
		 * @throws IOException
		 *             Always as not supported
		 */
		public synchronized void reset() throws IOException
		{
			throw new IOException("Not Supported");
		}

		/**
		 * Not supported for this class, always throws an Error
		 */
		public boolean markSupported()
		{
			throw new Error("Not Supported");
		}
	}

	/**
	 * Passes writes straight to the socket stream. Only flush records activity.
	 */
	public class SocketOutput extends OutputStream
	{

		private OutputStream mySource;

		/**
		 * Wraps the specified OutputStream
		 * 
		 * @param s
		 *            The output stream to pass writes to.
		 */
		SocketOutput(OutputStream s)
		{
			mySource = s;
		}

		/**
		 * Records activity and flushes the underlying stream
		 */
		public void flush() throws IOException
		{
			setLastRead();
			mySource.flush();
		}

		/**
		 * Writes a block of bytes to the underlying stream
		 * 
		 * @param b The byte array to write
		 * @throws IOException
		 *             If an exception occurs while writing to the socket
		 */
		public void write(byte[] b) throws IOException
		{
			mySource.write(b);
		}

		/**
		 * Writes part of the byte array to the underlying stream
		 * 
		 * @param b
		 *            The byte array holding the data
		 * @param top
		 *            The position within the array to start from
		 * @param lim
		 *            The number of bytes to write
		 * @throws IOException
		 *             If any IO exceptions occur
		 */
		public void write(byte[] b, int top, int lim) throws IOException
		{
			mySource.write(b, top, lim);
		}

		/**
		 * Writes an individual byte to the underlying stream
		 * 
		 * @exception IOException
		 *                if any exception occurs
		 */
		public void write(int b) throws IOException
		{
			mySource.write(b);
		}

	}

	public InetAddress getLocalAddress()
	{
		return mySocket.getLocalAddress();
	}
}
