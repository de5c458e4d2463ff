/*
 * Presents one HTTP client session as a stream driver on top of a shared lower HTTP driver.
 * Incoming request bodies are handed to pushData, which copies them, plain or chunked, into a pipe
 * whose read end is this driver's input stream, and tells the registered listener that data is
 * ready. Output goes straight to the lower driver's output stream. The inWrite flag marks a push
 * in progress: a new push waits up to 100 ms for it to clear, and close waits up to about 200 ms.
 * Errors are recorded with setException and passed to the listener when the session closes.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** This class is a Session object for a pushed driver it acts as the instance driver for comms */

public class fHTTPDSession extends fHTTPInstanceDriver
{
	/**
	 * Listener placed on the transport below the lower driver by registerListener. It moves no
	 * data itself; it only probes the lower input stream, so that a failure there is recorded and
	 * closes this session.
	 */
	public class AsyncListener implements fAsyncReadListener
	{
		AsyncListener()
		{
			// Do nothing
		}

		public void dataReady()
		{
			try
			{
				myLowerDriver.getInputStream().available();
			}
			catch (IOException e)
			{
				setException(e);				
				close();
			}
		}

		public void close()
		{
			try
			{
				// Closes the enclosing session, and logs any failure instead of passing it back to
				// the transport that called.
				fHTTPDSession.this.close();
			}
			catch (Exception e)
			{
				fConstants.logger.warn(e);
			}
		}
	}

	/**
	 * CR and LF bytes, which end a chunk size line in a chunked body.
	 */
	private static final byte sReturn = 13;
	private static final byte sLineFeed = 10;
 	/**
 	 * Sizes both the pipe and myBuffer when a session is built, and caps each stream read in
 	 * pushDataNormal.
 	 */
 	private static int sMyBufferSize = 5*1024;
	private final boolean isRequireClientAuth;
	private PipedOutputStream myPos;
	private fBaseHTTPDriver myLowerDriver;
	private final long myKey;
	private final String myClientHost;
	private final long myCreationTime;
	private final fServerHTTPBaseDriver myBase;
	/**
	 * Holds the hex digits of the chunk size being parsed; myLengthBufferIdx counts them, and
	 * findLen rejects an eleventh digit.
	 */
	private final byte[] myLengthBuffer = new byte[10];
	private final byte[] myCookie;
	private int myLengthBufferIdx;
	/**
	 * Number of dataReady calls made during the current push; pushData fires one itself when it is
	 * still zero at the end.
	 */
	private int notifyCount;
	private final byte[] myBuffer = new byte[sMyBufferSize];
	/**
	 * True while a push is copying data; pushData and close wait on it.
	 */
	private boolean inWrite;


	/**
	 * Base constructor for the session object
	 */
	fHTTPDSession(fBaseHTTPDriver aLowerDriver, fLoginContext aLoginContext, fSubject aSubject, long aKey, String aClientHost, fServerHTTPBaseDriver aBase, byte[] aCookie)
	{
		super(aLoginContext);
		myKey = aKey;
		myCookie = aCookie;
		myClientHost = aClientHost;
		myCreationTime = fTimer.getTicks();
		myLowerDriver = aLowerDriver;
		// Writes bypass the pipe and go straight to the lower driver; only reads come through the
		// pipe that myPos fills.
		setOutputStream(myLowerDriver.getOutputStream());
		setInputStream(new PipedInputStream(sMyBufferSize));
		myPos = new PipedOutputStream((PipedInputStream) getInputStream());
		myBase = aBase;
		mySubject = aSubject;
		// A secure lower driver gives nhps and keeps its client-auth flag; otherwise the session
		// is nhp with no client auth. The lower driver is then given the same identifier.
		if (myLowerDriver.isSecure()) {
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);
			isRequireClientAuth = myLowerDriver.isRequireClientAuth();
		} else {
			isRequireClientAuth = false;
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
		}
		myLowerDriver.setProtocolIdentifier(getProtocolIdentifier());
	}

	public boolean isSecure() {
		return myLowerDriver.isSecure();
	}

	public boolean isRequireClientAuth()
	{
		return isRequireClientAuth;
	}

	public boolean supportAsyncReading()
	{
		return myLowerDriver.supportAsyncReading();
	}

	public boolean supportAsyncWriting()
	{
		return myLowerDriver.supportAsyncWriting();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getId()
	 */
	public String getId()
	{
		if (myLowerDriver != null)
		{
			return myLowerDriver.getId();
		}
		return "[Closed]";
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalPort()
	 */
	public int getLocalPort()
	{
		return myLowerDriver.getLocalPort();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalId()
	 */
	public String getLocalId()
	{
		if (myLowerDriver != null)
		{
			return myLowerDriver.getLocalId();
		}
		return "[Closed]";
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getConnectionDetails()
	 */
	public fConnectionDetails getConnectionDetails()
	{
		return myLowerDriver.getConnectionDetails();
	}

	/**
	 * @return the underlying HTTP driver
	 */
	public fDriver getRawDriver()
	{
		return myLowerDriver;
	}

	/**
	 * 
	 * @see com.zalvavio.foundation.drivers.fDriver#getLastRead()
	 * @return the last time a data block was read from the
	 *         underlying transport stream.
	 */
	public long getLastRead()
	{
		return myLowerDriver.getLastRead();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getLastWrite()
	 */
	public long getLastWrite()
	{
		return myLowerDriver.getLastWrite();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#setLastWrite()
	 */
	public void setLastWrite()
	{
		myLowerDriver.setLastWrite();
	}

	/**
	 * Sets the last read for the session
	 * 
	 * @see com.zalvavio.foundation.drivers.fDriver#setLastRead()
	 */
	public void setLastRead()
	{
		myLowerDriver.setLastRead();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
	 */
	public int getTimeout()
	{
		return myLowerDriver.getTimeout();
	}

	/**
	 * @return the client hostname or IP
	 */
	public String getClientHost()
	{
		return myClientHost;
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#setTimeout(int)
	 */
	public void setTimeout(int aSeconds)
	{
		try
		{
			myLowerDriver.setTimeout(aSeconds);
		}
		catch (Exception ex)
		{
			fConstants.logger.error(ex);
		}
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fDriver#registerListener(fAsyncReadListener)
	 */
	synchronized public void registerListener(fAsyncReadListener aListener) throws Exception
	{
		// The AsyncListener goes on the transport below the lower driver, while aListener is
		// passed to the superclass.
		myLowerDriver.getLowerDriver().registerListener(new AsyncListener());
		super.registerListener(aListener);
		// Data pushed before a listener was present would otherwise sit in the pipe with no
		// notice, so the listener is told at once.
		if (myListener != null && getInputStream().available() != 0)
		{
			myListener.dataReady();
		}
	}

	/**
	 * Uses fDriver to close the pipe etc Other sessions continue to live
	 * 
	 * @see com.zalvavio.foundation.drivers.fDriver#close()
	 */
	public void close() throws IOException, fException
	{
		// When setClosed(true) returns true, the teardown below is skipped.
		if (setClosed(true))
			return;
		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Protocol: " + getProtocolIdentifier().toString() + ": " + getId() + " disconnected.");
		}
		// The base drops this session first; then the lower driver, the pipe ends and the output
		// stream are closed.
		myBase.closeDriver(this);
		myLowerDriver.close();
		getInputStream().close();
		super.close();
		myPos.close();
		getOutputStream().close();
		if (myListener != null)
		{
			// A listener that is an fExceptionHandler receives the recorded error before it is
			// closed, so it can see why the session ended.
			if ((myListener instanceof fExceptionHandler) && (myCloseException != null))
			{
				((fExceptionHandler)myListener).setException(myCloseException);
			}
			myListener.close();
		}
		// Waits for a push in progress to finish, at most 20 sleeps of 10 ms (about 200 ms), and
		// returns without error if it is still running after that.
		int attempts = 0;
		while (inWrite && attempts<20) {
			attempts++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.foundation.drivers.fDriver#getSubject()
	 */
	public fSubject getSubject()
	{
		if (mySubject != null)
		{
			return mySubject;
		}
		// The subject is taken from the lower driver on the first request and kept.
		mySubject = myLowerDriver.getSubject();
		return mySubject;
	}

	/** Pushes data to the session */
	public boolean pushData(InputStream aIs, fHTTPDriver aDriver, fHTTPHeader aHeader) throws IOException
	{
		final int myContentLength = aHeader.ContentLength();
		final int myEndoOfHeaderLocation = aHeader.getEndoOfHeaderLocation();
		final int myEndOfBuffer = aHeader.getEndOfBuffer();
		byte[] myHeaderBuffer = aHeader.getBuffer();
		myLowerDriver.setLastRead();
		// A push still running on another thread gets about 100 ms, parking 1 per loop. If it has
		// not finished, this session is closed as stalled. pushData returns true on every path.
		long bailout = fTimer.currentTimeMillis()+100;
		while(inWrite && bailout>fTimer.currentTimeMillis()) {
			fJDKHelper.park(1);
		}
		if (inWrite) {
			fConstants.logger.error("HTTP: Stalled in data transfer, closing connection");
			try {
				close();
			} catch (fException fe) {
			}
			return true;
		}
		synchronized (this)
		{
			try {
				// A session closed while this thread waited drops the data.
				if (isClosed())
				{
					fConstants.logger.error("HTTP: Partial data pushed as connection was closed");
					return true;
				}
				inWrite = true;
				notifyCount=0;	
				if (aHeader.isChunkedInput())
				{
					pushDataChunked(aIs, myHeaderBuffer, myEndoOfHeaderLocation, myEndOfBuffer);
				}
				else
				{
					pushDataNormal(aIs, myContentLength, myHeaderBuffer, myEndoOfHeaderLocation, myEndOfBuffer);
				}
				if (notifyCount==0 && myListener!=null) // Make sure we fire the listener if we have no writes during the PUSH
				{
					myListener.dataReady();
				}
			}
			finally
			{
				// Cleared even when a push throws, so that close and later pushes do not wait on
				// it.
				inWrite = false;
			}
		}
		return true;
	}

	/**
	 * Reads a chunked body. The first size line is sought in the bytes already in the header
	 * buffer, from aEndoOfHeaderLocation up to aEndOfBuffer; later ones come from aIs. For
	 * example, the bytes 1a CR LF give 26, and the next 26 bytes are pushed.
	 */
	synchronized private void pushDataChunked(InputStream aIs, byte[] aHeaderBuffer, int aEndoOfHeaderLocation, int aEndOfBuffer)
	{
		Arrays.fill(myLengthBuffer,(byte)0);
		myLengthBufferIdx=0;
		int p=aEndoOfHeaderLocation;
		boolean foundLen = false;
		int i=0;
		try
		{
			while(p<aEndOfBuffer && !foundLen)
			{
				// findLen stores each digit and returns true at the CR, so p is then the index of
				// that CR.
				if (findLen(aHeaderBuffer[p]))
				{
					// The CR is not stored, so the field holds exactly the size digits.
					i = Integer.parseInt(fStringByteConverter.convert(myLengthBuffer, 0, myLengthBufferIdx),16);
					if (i < 0)
					{
						throw new IOException("HTTP: Invalid chunk length " + i);
					}
					foundLen = true;
					myLengthBufferIdx=0;
					// The chunk body starts just after the CR LF; a LF not yet in the header
					// buffer is read from the stream.
					if (p+2 > aEndOfBuffer)
					{
						aIs.read(); //LF
					}
					// Bytes of this chunk already in the header buffer are pushed first and the
					// rest are read from aIs; a size of 0 ends the body here.
					pushDataNormal(aIs, i, aHeaderBuffer, Math.min(p+2, aEndOfBuffer), aEndOfBuffer);
					if (i == 0)
					{
						return;
					}
				}
				p++;
			}
			int b=0;
			// Later chunks come from the stream until the zero-size chunk or end of stream; any
			// error, including a bad size, closes the session.
			while(b!=-1)
			{
				b=aIs.read();
				if (b!=-1)
				{
					foundLen = findLen((byte)b);
					// An empty field is the CR that follows chunk data.
					if (foundLen && myLengthBufferIdx > 0)
					{
						i = Integer.parseInt(fStringByteConverter.convert(myLengthBuffer, 0, myLengthBufferIdx),16);
						if (i < 0)
						{
							throw new IOException("HTTP: Invalid chunk length " + i);
						}
						aIs.read(); //LF
						if (i == 0)
						{
							// The zero-size chunk ends the body; its closing CR LF is taken.
							aIs.read(); //CR
							aIs.read(); //LF
							return;
						}
						// A null buffer with equal offsets means no bytes come from a buffer, so
						// the whole chunk is read from aIs.
						pushDataNormal(aIs, i, null, aEndOfBuffer, aEndOfBuffer);
						myLengthBufferIdx=0;
					}
				}
			}
		}
		catch (Throwable th)
		{
			// A NumberFormatException from a bad or over-long size field is caught here too.
			fConstants.logger.error("HTTP: Failed to read chunked data, closing connection");
			setException(th);
			try {
				close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Feeds one byte of a size line. A CR ends the field and returns true, and other bytes are
	 * stored; the index is not reset here, so callers reset it after parsing.
	 */
	private boolean findLen(byte aByte)
	{
		boolean ret=false;
		if (aByte==sReturn)
		{
			return true;
		}
		// A LF is skipped.
		if (aByte==sLineFeed)
		{
			return false;
		}
		if (myLengthBufferIdx >= myLengthBuffer.length)
		{
			throw new NumberFormatException("HTTP: Chunk length field too long");
		}
		myLengthBuffer[myLengthBufferIdx] = aByte;
		myLengthBufferIdx++;
		return ret;
	}

	/**
	 * Pushes aContentLength bytes: first those already in aHeaderBuffer from
	 * aEndoOfHeaderLocation, at most aContentLength, then the rest from aIs in pieces of up to
	 * sMyBufferSize. For example, 30 bytes with 12 buffered pushes 12, leaving bal at 18 to read
	 * from the stream.
	 */
	synchronized private void pushDataNormal(InputStream aIs, int aContentLength, byte[] aHeaderBuffer, int aEndoOfHeaderLocation, int aEndOfBuffer) throws IOException
	{
		int bal = aContentLength;
		int maxRead = aEndOfBuffer - aEndoOfHeaderLocation;
		if (aContentLength < maxRead)
		{
			maxRead = aContentLength;
		}
		int totalRead = 0;
		boolean isNotified = false;
		if (aEndoOfHeaderLocation < aEndOfBuffer)
		{
			// With the pipe empty, the listener is told partway through the write; with data
			// already waiting, it is told before the write.
			if (getInputStream().available() == 0)
			{
				pushAllWithNotify(aHeaderBuffer, aEndoOfHeaderLocation, maxRead);
				isNotified=true;
			}
			else
			{
				if (myListener != null)
				{
					myListener.dataReady();
					notifyCount++;
				}
				pushAll(aHeaderBuffer, aEndoOfHeaderLocation, maxRead);
			}
		}
		totalRead += maxRead;
		maxRead = 0;
		bal = bal - totalRead;
		// The whole body was in the buffer; isNotified keeps the listener from being told twice.
		if (bal == 0)
		{
			myPos.flush();
			if ((isNotified==false) && myListener != null)
			{
				myListener.dataReady();
				notifyCount++;
			}
			return;
		}
		int timeouts=0;
		while (bal != 0)
		{
			if (bal < sMyBufferSize)
			{
				maxRead = aIs.read(myBuffer, 0, bal);
			}
			else
			{
				maxRead = aIs.read(myBuffer, 0, sMyBufferSize);
			}
			// A read of 0 bytes counts as a timeout, and after 100 in a row the stream is treated
			// as ended; any positive read resets the count.
			if (maxRead==0 && ++timeouts>100) {
	
				fConstants.logger.error("HTTP: Unable to read data from stream");
				maxRead=-1;
			}				
			if (maxRead != -1)
			{
				bal = bal - maxRead;
				if (maxRead > 0)
				{
					timeouts=0;
				}
				totalRead += maxRead;
				// Trims the last piece so that no more than aContentLength bytes in total go to
				// the pipe.
				if (totalRead >= aContentLength){
					maxRead = maxRead-(totalRead - aContentLength);
				}
				pushAllWithNotify(myBuffer, 0, maxRead);
			}
			else if (totalRead!=aContentLength) {
				// The stream ended short of the content length, so the session is closed.
				fConstants.logger.error("HTTP: Partial data received before connection closed");
				try {
					close();
					break;
				} catch (Exception e) {
				}
			}
		}
	}

	private void pushAll(byte[] aBuffer, int aOffSet, int aCount) throws IOException
	{
		myPos.write(aBuffer, aOffSet, aCount);
		myPos.flush();
	}

	/**
	 * Writes more than 10 bytes in two parts, with the listener told between them; for example, 25
	 * bytes go as 10, then a notify, then 15. Ten or fewer bytes are written and then the listener
	 * is told.
	 */
	private void pushAllWithNotify(byte[] aHeaderBuffer, int aEndoOfHeaderLocation, int aMaxRead) throws IOException
	{
		if (aMaxRead > 10)
		{
			pushAll(aHeaderBuffer, aEndoOfHeaderLocation, 10);
			aEndoOfHeaderLocation = aEndoOfHeaderLocation + 10;
			aMaxRead = aMaxRead - 10;
			if (myListener != null)
			{
				myListener.dataReady();
				notifyCount++;
			}
			pushAll(aHeaderBuffer, aEndoOfHeaderLocation, aMaxRead);
		}
		else
		{
			pushAll(aHeaderBuffer, aEndoOfHeaderLocation, aMaxRead);
			if (myListener != null)
			{
				myListener.dataReady();
				notifyCount++;
			}
		}
	}

	/**
	 * @return long session key identifier
	 */
	public long getKey()
	{
		return myKey;
	}

	/** Returns the unique cookie for the session as bytes */
	public byte[] getCookieAsBytes() 
	{
		return myCookie;
	}

	/**
	 * Returns creation time of this session
	 * @return the ticks at which this session was created
	 */
	public long getCreationTime()
	{
		return myCreationTime;
	}
	
	/**
	 * Error that ended the session, handed by close to a listener that is an fExceptionHandler.
	 */
	private Throwable myCloseException;
	
	public void setException(Throwable aException)
	{
		myCloseException=aException;
	}
	public Throwable getException()
	{
		return myCloseException;
	}
}
