package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Title: fEventOutputStream
 * </p>
 * <p>
 * Description: This class forms a stream that you can write through. It can be
 * used to provide regular java outputStream behavior or can also be used
 * through the nSuite API to provide low level access to the Event Server
 * content. It does not implement the writeUTF which is
 * deprecated. To write strings use the writeString method. The <code>writeEvent(fBaseEvent)</code>
 * method is used to write an <code>fBaseEvent</code> to the output stream
 * using the factory of this stream.
 * </p>
 * 
 */
public class fEventOutputStream extends OutputStream 
{
	/**
	 * A piped stream is wrapped in a BufferedOutputStream, so bytes written through this class
	 * reach it only after flush or close.
	 */
	private final OutputStream myOutputStream;
	/**
	 * Shared scratch space for number encoding; sized for the largest compact encoding, 10 bytes,
	 * which also covers the 8 byte native form. Concurrent writers on one stream would overwrite
	 * it.
	 */
	private final byte[] workingBuf;
	private boolean canCompressBinary;
	private fBaseEventFactory myFactory;
	private Object myContext;
	/**
	 * Counts only bytes passed through this class; it is not reduced when the underlying write
	 * throws partway.
	 */
	private long myByteCount;

	/**
	 * This will create a EventOutputStream on the supplied OutputStream,
	 * without a factory and without binary compression.
	 * 
	 * @param os
	 *            java.io.OutputStream for this EventOutputStream
	 * @see fEventInputStream
	 */
	public fEventOutputStream(OutputStream os)
	{
		this(os, null, false);
	}

	/**
	 * This will create a EventOutputStream on the supplied OutputStream.
	 * Binary compression is taken from the factory.
	 * 
	 * @param os java.io.OutputStream for this EventOutputStream
	 * @param factory the factory used to write an event.
	 * @see fEventInputStream
	 */
	public fEventOutputStream(OutputStream os, fBaseEventFactory factory)
	{
		// The factory must be non null here, as its compression setting is read before delegation.
		this(os, factory, factory.enableCompression());
	}

	/**
	 * This will create a EventOutputStream on the supplied OutputStream,
	 * without a factory.
	 * 
	 * @param os java.io.OutputStream for this EventOutputStream
	 * @param canCompressBinary if true uses a custom compression algorithm that compresses binary numbers into the most compact format possible
	 * @see fEventInputStream
	 * @deprecated the compression of binary must now be set on a factory by
	 *             factory level.
	 */
	@Deprecated
	public fEventOutputStream(OutputStream os, boolean canCompressBinary)
	{
		this(os, null,canCompressBinary);
	}
	/**
	 * Constructor.
	 * <br>
	 * When os is a fPipedOutputStream, this class takes care of
	 * allocating a BufferedOutputStream to maximize its performances.
	 * @param os the stream to write to
	 * @param factory the factory used to write an event, may be null
	 * @param enableCompression if true numbers are written in the compact encoding
	 */
	public fEventOutputStream(OutputStream os, fBaseEventFactory factory, boolean enableCompression)
	{
		// Only this exact check decides buffering; a caller holding the original piped stream and
		// writing to it directly bypasses the buffer.
		if( os instanceof fPipedOutputStream )
		{
			myOutputStream = new BufferedOutputStream(os);	
		}
		else
		{
			myOutputStream = os;
		}
		myFactory = factory;
		workingBuf = new byte[fEventStreamConstants.MAX_COMPACT_SIZE];
		canCompressBinary = enableCompression;   
	}

	/**
	 * Sets the factory for this stream to use to write out the event data.
	 * A non null factory also sets the binary compression of this stream.
	 * 
	 * @param factory
	 *            fBaseEventFactory the factory, may be null
	 */
	public void setEventFactory(fBaseEventFactory factory)
	{
		this.myFactory = factory;
		if (this.myFactory != null) 
		{
			// A null factory keeps the current compression setting rather than resetting it.
			setCanCompressBinary(myFactory.enableCompression());
		}
	}
	/**
	 * Returns the context associated with this EventOutputStream, or null if
	 * there is none set.
	 * 
	 * @return Object the context supplied to the EventOutputStream
	 */
	public Object getContext()
	{
		return myContext;
	}

	/**
	 * Allows a context to be associated with the EventOutputStream
	 * 
	 * @param context
	 *            Object the context to associate with stream
	 */
	public void setContext(Object context)
	{
		this.myContext = context;
	}

	/**
	 * Gets the associated byte OutputStream of this EventOutputStream
	 * 
	 * @return OutputStream where the stream is running on
	 */
	public OutputStream getPrimitiveOutputStream()
	{
		return myOutputStream;
	}

	/**
	 * @param canCompressBinary the canCompressBinary to set
	 */
	public void setCanCompressBinary(boolean canCompressBinary)
	{
		this.canCompressBinary = canCompressBinary;
	}


	/**
	 * This writes a boolean on the EventOutputStream
	 * 
	 * @param b
	 *            boolean this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeBoolean(boolean b) throws IOException
	{
		if (b)
			writeByte((byte) 1);
		else
			writeByte((byte) 0);
	}

	/**
	 * This writes a byte on the EventOutputStream
	 * 
	 * @param b
	 *            byte this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeByte(byte b) throws IOException
	{
		myOutputStream.write(b);
		myByteCount += 1;
	}

	/**
	 * This writes an int on the EventOutputStream
	 * 
	 * @param i
	 *            int this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeInt(int i) throws IOException
	{
		// The reader must use the same compression setting, since the compact and native forms
		// cannot be told apart on the wire.
		if (canCompressBinary)
		{
			writeBinary(i);
		}
		else
		{
			writeNative(i, 4);
		}
	}

	/**
	 * This writes the low byte of an int on the EventOutputStream
	 * 
	 * @param i
	 *            int the value whose low byte is written
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void write(int i) throws IOException
	{
		// Only the low 8 bits are kept, so write(256) writes 0 and write(-1) writes 0xFF.
		writeByte((byte) (i & 0xFF));
	}

	/**
	 * This writes a long on the EventOutputStream
	 * 
	 * @param l
	 *            long this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeLong(long l) throws IOException
	{
		if (canCompressBinary)
		{
			writeBinary(l);
		}
		else
		{
			writeNative(l, 8);
		}
	}

	/**
	 * This writes a short on the EventOutputStream
	 * 
	 * @param s
	 *            short this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeShort(short s) throws IOException
	{
		if (canCompressBinary)
		{
			// A short is sign extended to long first, so -1 takes the same compact bytes as a long
			// -1.
			writeBinary(s);
		}
		else
		{
			writeNative(s, 2);
		}
	}

	/**
	 * This writes a float on the EventOutputStream
	 * 
	 * @param f
	 *            float this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeFloat(float f) throws IOException
	{
		if (canCompressBinary)
		{
			// The raw bit pattern is encoded, so NaN payloads and -0.0 survive the round trip.
			writeBinary(Float.floatToIntBits(f));
		}
		else
		{
			writeNative(Float.floatToIntBits(f), 4);
		}
	}

	/**
	 * This writes a double on the EventOutputStream
	 * 
	 * @param d
	 *            double this is the value to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeDouble(double d) throws IOException
	{
		if (canCompressBinary)
		{
			writeBinary(Double.doubleToLongBits(d));
		}
		else
		{
			writeNative(Double.doubleToLongBits(d), 8);
		}
	}

	/**
	 * This writes a String on the EventOutputStream as a length followed by
	 * the bytes from fStringByteConverter. A null string is written as length 0.
	 * 
	 * @param s
	 *            String the string representation to write to the stream
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeString(String s) throws IOException
	{
		// Null and the empty string both write length 0 and cannot be told apart by the reader.
		if (s == null)
		{
			writeInt(0);
			return;
		}
		byte[] b = fStringByteConverter.convert(s);
		// The length prefix is the converted byte count, not the character count.
		writeInt(b.length);
		write(b);
	}

	/**
	 * This writes a byte array to the EventOutputStream
	 * 
	 * @param buff
	 *            byte[] the byte[] buffer to write to the stream
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void writeByteArray(byte[] buff) throws IOException
	{
		// Null is written as length 0, the same as an empty array.
		if (buff == null)
		{
			writeInt(0);
			return;
		}
		final int length = buff.length;
		writeInt(length);
		myOutputStream.write(buff, 0, length);
		myByteCount += length;
	}

	/**
	 * This writes an fBaseEvent to the EventOutputStream using the factory
	 * of this stream.
	 * 
	 * @see com.zalvavio.foundation.io.fBaseEvent
	 * @param ev fBaseEvent the event to write to the EventOutputStream
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream or no factory is set
	 */
	public void writeEvent(fBaseEvent ev) throws IOException
	{
		// Without a factory nothing is written, so the stream is left unchanged on the exception.
		if (myFactory != null)
		{
			myFactory.write(ev, this);
		}
		else
		{
			throw new IOException("Unable to send fBaseEvent since no factory supplied");
		}
	}

	/**
	 * This writes a byte array tho the EventOutputStream
	 * 
	 * @param b
	 *            byte[] the byte[] buffer to write to the stream
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void write(byte[] b) throws IOException
	{
		myOutputStream.write(b, 0, b.length);
		myByteCount += b.length;
	}

	/**
	 * This writes a byte array tho the EventOutputStream
	 * 
	 * @param b byte[] the byte array to read from
	 * @param off int the offset to start at
	 * @param len int the number of bytes to write
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		myOutputStream.write(b, off, len);
		myByteCount += len;
	}

	/**
	 * This calls the underlying outputStream flush method and pushes the buffer
	 * to the IO channel flush.
	 * 
	 * @exception IOException
	 *                thrown if there is a problem writing to the stream
	 */
	public void flush() throws IOException
	{
		myOutputStream.flush();
	}

	/**
	 * Gets the total bytes written to the EventOutputStream. Does not take into
	 * account data written in to the connection no within the EventOutputStream
	 * 
	 * @return long the total number of bytes written
	 */
	public long getByteCount()
	{
		return myByteCount;
	}

	/**
	 * This sets the outputByteCount
	 * 
	 * @param byteCount
	 *            long the new byte count
	 */
	public void setByteCount(long byteCount)
	{
		this.myByteCount = byteCount;
	}
	/**
	 * This flushes the outputStream and closes.
	 * 
	 * @exception IOException
	 *                thrown if there is a problem closing the stream
	 */
	public void close() throws IOException
	{
		// A failed flush is ignored so the underlying stream is always closed; data still buffered
		// may be lost.
		try
		{
			flush();
		}
		catch( Exception e )
		{
			// A failed flush must not prevent the close
		}
		myOutputStream.close();
	}

	/**
	 * Will write the supplied fExternalable
	 * 
	 * @param ext
	 *            fExternalable
	 * @throws IOException
	 */
	public void writeExternalable(fExternalable ext) throws IOException
	{
		ext.writeExternal(this);
	}

	/**
	 * len must be 8, 4 or 2; any other value encodes 2 bytes but writes and counts len bytes.
	 */
	private void writeNative(long l, int len) throws IOException
	{
		fEventStreamConstants.encodeNative(l, len, workingBuf);
		myOutputStream.write(workingBuf, 0, len);
		myByteCount += len;
	}
	/**
	 * The compact form takes 1 to 10 bytes; for example 100 is written as 2 bytes.
	 */
	private void writeBinary(long sourceValue) throws IOException
	{
		final int numBytes = fEventStreamConstants.encodeCompressed(sourceValue,workingBuf);
		myOutputStream.write(workingBuf, 0, numBytes);
		myByteCount += numBytes;
	}

	/**
	 * Returns the factory for this stream
	 * 
	 * @return fBaseEventFactory the factory for this stream
	 */
	public fBaseEventFactory getFactory()
	{
		return myFactory;
	}

	/**
	 * Writes an array of longs to the stream
	 * 
	 * @param data Longs to write
	 * @throws IOException
	 */
	public void writeLongArray(long[] data) throws IOException
	{
		// A null array throws NullPointerException here rather than writing length 0.
		writeInt(data.length);
		for (long l : data)
		{
			writeLong(l);
		}
	}
}
