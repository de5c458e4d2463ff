/*
 * Wraps an output stream so that every call first calls setLastWrite on the driver and then
 * delegates. Each write reports its byte count to updateSent only after the wrapped write returns.
 */
package com.zalvavio.foundation.drivers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapper class to gather statistics
 * @see java.io.OutputStream
 */
public class MonitoredOutputStream extends OutputStream
{

	private OutputStream myOs;
	private fDriver myDriver;

	public MonitoredOutputStream(OutputStream os, fDriver d)
	{
		myDriver = d;
		myDriver.setLastWrite();
		myOs = os;
	}
	
	public OutputStream getBaseOutputStream()
	{
		return myOs;
	}

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */	
	public void write(byte[] b) throws IOException
	{
		myDriver.setLastWrite();
		myOs.write(b);
		// The count is taken only after the wrapped write succeeds, so a write that throws adds
		// nothing. A 16-byte array adds 16.
		if (b != null) myDriver.updateSent(b.length);

	}

	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */	
	public void write(byte[] b, int off, int len) throws IOException
	{
		myDriver.setLastWrite();
		myOs.write(b, off, len);
		if (b != null) myDriver.updateSent(len);
	}

	/**
	 * @see java.io.OutputStream#flush()
	 */	
	public void flush() throws IOException
	{
		myDriver.setLastWrite();
		myOs.flush();

	}

	/**
	 * @see java.io.OutputStream#close()
	 */	
	public void close() throws IOException
	{
		myDriver.setLastWrite();
		myOs.close();

	}

	/**
	 * @see java.io.OutputStream#write(int)
	 */	
	public void write(int arg0) throws IOException
	{
		myDriver.setLastWrite();
		myOs.write(arg0);
		myDriver.updateSent(1);
	}
}
