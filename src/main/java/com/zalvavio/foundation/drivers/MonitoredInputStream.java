/*
 * Wraps an input stream so that every call first calls setLastRead on the driver and then
 * delegates to the wrapped stream. The read methods also pass the number of bytes actually
 * returned to updateReceived, so the driver's received total follows the bytes consumed. Skipped
 * bytes are not counted.
 */
package com.zalvavio.foundation.drivers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class to gather statistics
 *
 */
public class MonitoredInputStream extends InputStream
{

	private InputStream myIs;
	private fDriver myDriver;

	public MonitoredInputStream(InputStream is, fDriver d)
	{
		myDriver = d;
		// Marks read activity at construction, before any data has been read.
		myDriver.setLastRead();
		myIs = is;
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */	
	public int read(byte[] b) throws IOException
	{
		myDriver.setLastRead();
		int numRead = myIs.read(b);
		// End of stream returns -1, which must not be added to the received count; a read that
		// returns zero adds 0.
		if (numRead != -1)
		{
			myDriver.updateReceived(numRead);
		}
		return numRead;
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */	
	public int read(byte[] b, int off, int len) throws IOException
	{
		myDriver.setLastRead();
		int numRead = myIs.read(b, off, len);

		if (numRead != -1)
		{
			myDriver.updateReceived(numRead);
		}

		return numRead;
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */	
	public long skip(long n) throws IOException
	{
		myDriver.setLastRead();
		return myIs.skip(n);
	}
	/**
	 * @see java.io.InputStream#available()
	 */	
	public int available() throws IOException
	{
		myDriver.setLastRead();
		return myIs.available();
	}
	/**
	 * @see java.io.InputStream#close()
	 */	
	public void close() throws IOException
	{
		myDriver.setLastRead();
		myIs.close();
	}
	/**
	 * @see java.io.InputStream#mark(int)
	 */	
	public synchronized void mark(int readlimit)
	{
		myDriver.setLastRead();
		myIs.mark(readlimit);
	}
	/**
	 * @see java.io.InputStream#reset()
	 */		
	public synchronized void reset() throws IOException
	{
		myDriver.setLastRead();
		myIs.reset();
	}
	/**
	 * @see java.io.InputStream#markSupported()
	 */		
	public boolean markSupported()
	{
		myDriver.setLastRead();
		return myIs.markSupported();
	}
	/**
	 * @see java.io.InputStream#read()
	 */		
	public int read() throws IOException
	{
		myDriver.setLastRead();
		int numRead = myIs.read();
		// The single-byte read returns a byte value from 0 to 255, not a count, so exactly one
		// byte is recorded.
		if (numRead !=-1) myDriver.updateReceived(1);
		return numRead;
	}
}
