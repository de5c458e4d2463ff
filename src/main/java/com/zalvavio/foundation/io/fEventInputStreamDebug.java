/*
 * Wraps an fEventInputStream so that each overridden method reports its entry and exit to its own
 * fThreadMethodAccessLogger. Each monitored method calls beginAccess, delegates to the superclass,
 * and then calls completeAccess in a finally block. That way the exit is reported whether the
 * delegated call returns or throws. The logger field is the only state this subclass adds. It is
 * null while the superclass constructor runs, which is why both helpers check it, and close also
 * closes the logger.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fThreadMethodAccessLogger;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class delegates all functional methods to the superclass. Each
 * method has a try finally delegation mechanism that calls the super,
 * however prior to this step <code>beginAccess</code> is called.
 * 
 * Then when the method is finished running <code>completeAccess</code> is
 * called. Both report to the fThreadMethodAccessLogger of this stream.
 */
public class fEventInputStreamDebug extends fEventInputStream
{
	/**
	 * Final, yet still null during super(...), because Java assigns it only after the superclass
	 * constructor returns. The null checks in beginAccess and completeAccess depend on this.
	 */
	private final fThreadMethodAccessLogger accessLogger;
	/**
	 * @see com.zalvavio.foundation.io.fEventInputStream#fEventInputStream(java.io.InputStream,
	 *      com.zalvavio.foundation.io.fBaseEventFactory, int, boolean)
	 */
	fEventInputStreamDebug(InputStream is, fBaseEventFactory factory, int maxBufferSize,
			boolean canCompressBinary)
	{
		super(is, factory, maxBufferSize, canCompressBinary);
		// Created only after super(...) has returned, so no overridden method that the superclass
		// constructor reaches on this object can log anything.
		this.accessLogger = new fThreadMethodAccessLogger();
	}
	/**
	 * Skips logging while accessLogger is still null, that is, when an overridden method is
	 * entered from inside the superclass constructor.
	 */
	private void beginAccess()
	{
		if (accessLogger != null)
		{
			accessLogger.beginAccess();
		}
	}
	/**
	 * Mirrors beginAccess with the same null guard, so a begin that was skipped is never matched
	 * by a complete.
	 */
	private void completeAccess()
	{
		if (accessLogger != null)
		{
			accessLogger.completeAccess();
		}
	}
	@Override
	public Object getContext()
	{
		// beginAccess sits inside the try, so completeAccess runs even if beginAccess itself or
		// the delegated call throws. Every other monitored method here follows the same pattern.
		try
		{
			beginAccess();
			return super.getContext();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void setContext(Object context)
	{
		try
		{
			beginAccess();
			super.setContext(context);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public InputStream getPrimitiveInputStream()
	{
		try
		{
			beginAccess();
			return super.getPrimitiveInputStream();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void setMemoryExceptionHandler(fMemoryExceptionHandler memoryExceptionHandler)
	{
		try
		{
			beginAccess();
			super.setMemoryExceptionHandler(memoryExceptionHandler);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void setMaxBufferSize(int maxBufferSize)
	{
		// Not monitored: this may be called from the superclass constructor,
		// before the access logger exists.
		super.setMaxBufferSize(maxBufferSize);
	}
	@Override
	public boolean isReadFullBuffer()
	{
		try
		{
			beginAccess();
			return super.isReadFullBuffer();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void setReadFullBuffer(boolean readFullBuffer)
	{
		try
		{
			beginAccess();
			super.setReadFullBuffer(readFullBuffer);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public boolean isCanCompressBinary()
	{
		try
		{
			beginAccess();
			return super.isCanCompressBinary();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public int available() throws IOException
	{
		try
		{
			beginAccess();
			return super.available();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void close()
	{
		try
		{
			beginAccess();
			super.close();
		}
		finally
		{
			// Closing the logger in the finally block means it is closed even when super.close
			// throws. completeAccess is still reported after the logger is closed.
			if (accessLogger != null)
			{
				accessLogger.close();
			}
			completeAccess();
		}
	}
	@Override
	public boolean readBoolean() throws IOException
	{
		try
		{
			beginAccess();
			return super.readBoolean();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public byte readByte() throws IOException
	{
		try
		{
			beginAccess();
			return super.readByte();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public int read(byte[] b, int off, int max) throws IOException
	{
		try
		{
			beginAccess();
			return super.read(b, off, max);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public int read() throws IOException
	{
		try
		{
			beginAccess();
			return super.read();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public int readInt() throws IOException
	{
		try
		{
			beginAccess();
			return super.readInt();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public short readShort() throws IOException
	{
		try
		{
			beginAccess();
			return super.readShort();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public long readLong() throws IOException
	{
		try
		{
			beginAccess();
			return super.readLong();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public float readFloat() throws IOException
	{
		try
		{
			beginAccess();
			return super.readFloat();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public double readDouble() throws IOException
	{
		try
		{
			beginAccess();
			return super.readDouble();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void rollback(byte b)
	{
		try
		{
			beginAccess();
			super.rollback(b);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void rollback(byte[] b, int offset, int len)
	{
		try
		{
			beginAccess();
			super.rollback(b, offset, len);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public String readString() throws IOException
	{
		try
		{
			beginAccess();
			return super.readString();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public byte[] readByteArray() throws IOException
	{
		try
		{
			beginAccess();
			return super.readByteArray();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public fBaseEvent readEvent() throws IOException
	{
		try
		{
			beginAccess();
			return super.readEvent();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public int read(byte[] b) throws IOException
	{
		try
		{
			beginAccess();
			return super.read(b);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public long getByteCount()
	{
		try
		{
			beginAccess();
			return super.getByteCount();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public long readNative(int length) throws IOException
	{
		try
		{
			beginAccess();
			return super.readNative(length);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public fBaseEventFactory getFactory()
	{
		try
		{
			beginAccess();
			return super.getFactory();
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public void setFactory(fBaseEventFactory factory)
	{
		try
		{
			beginAccess();
			super.setFactory(factory);
		}
		finally
		{
			completeAccess();
		}
	}
	@Override
	public long[] readLongArray() throws IOException
	{
		try
		{
			beginAccess();
			return super.readLongArray();
		}
		finally
		{
			completeAccess();
		}
	}
	/**
	 * fEventStreamConstants.decodeCompressed calls readComplete with a length of 1 once per
	 * encoded byte. Decoding a compact number through this stream therefore reports one
	 * begin/complete pair per byte; for example, a value stored in three bytes produces three
	 * pairs.
	 */
	@Override
	protected int readComplete(byte[] buffer, int offset, int length) throws IOException
	{
		try
		{
			beginAccess();
			return super.readComplete(buffer, offset, length);
		}
		finally
		{
			completeAccess();
		}
	}
}
