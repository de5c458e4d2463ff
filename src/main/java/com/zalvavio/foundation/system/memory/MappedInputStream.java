package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream reading data from a chain of memory pages
 * 
 */
public class MappedInputStream extends fEventInputStream
{
	private fPage head;
	private fPage current;

	/**
	 * Creates a MappedInputStream with no record set
	 */
	public MappedInputStream()
	{
		// A negative max buffer size disables the size checks in readString, readByteArray and
		// readComplete.
		super(null, null, 10000, false);
		
		setMaxBufferSize(-1);
		current=null;
		head = null;
	}

	public InputStream getPrimitiveInputStream()
	{
		return null;
	}

	public void setMemoryExceptionHandler(fMemoryExceptionHandler aHandler)
	{
		myMemoryHandler = aHandler;
	}

	public boolean isCanCompressBinary()
	{
		return false;
	}

	/**
	 * Changes the stream to read a new record
	 * 
	 * @param aHead
	 *            the first page of the record
	 */
	public void setRecord(fPage aHead) throws IOException
	{
		if (aHead==null)
			throw new IOException("Null record set");
		
		head = aHead;
		current=aHead;
		// The head page is swapped in and flipped for reading; later pages are only swapped in when
		// a read reaches them, not flipped.
		head.swapIn();
		head.flip();
		head.setAccessTime(fTimer.currentTimeMillis());
	}

	/**
	 * Method to check the number of bytes left in the buffer
	 * 
	 * @return the number of bytes left in the buffer
	 */
	public int available()
	{
		// Sums remaining bytes from the current page through the end of the chain; zero when no
		// record is set.
		int count=0;
		if (current!=null)
		{
			count=current.available();
			fPage p=current.getChain();
			while (p!=null)
			{
				count+=p.available();
				p=p.getChain();
			}
		}
		return count;
	}

	/**
	 * Method to close the input stream
	 */
	public void close()
	{
		try
		{
			myMemoryManager.release(myTempBuf);
		} catch (Exception e)
		{
			fConstants.logger.debug("IO exception : " + e.getMessage());
			fConstants.logger.debug(e);
		}
	}
	
	/**
	 * Moves to the next page only when the current one is fully drained, then reports whether the
	 * requested size fits in one page.
	 */
	private boolean checkBuffer(int aSize) throws IOException
	{
		if (current==null)
			throw new IOException("Record not initialised");
		
		if (current.available()==0)
		{
			current=current.getChain();
			if (current==null)
			    throw new IOException("End of stream reached");
			current.swapIn();
			current.setAccessTime(fTimer.currentTimeMillis());
		}

			
		// False means the value straddles a page boundary and the caller must assemble it byte by
		// byte via readNative.
		return (current.available() >= aSize);
	}

	/**
	 * Method to read a boolean
	 * 
	 * @return the boolean read
	 */
	public boolean readBoolean() throws IOException
	{
		return (readByte() == 1);
	}

	/**
	 * Method to read a byte
	 * 
	 * @return the byte read
	 */
	public byte readByte() throws IOException
	{
		checkBuffer(1);
		
		return current.getByte();
	}

	/**
	 * Method to read a byte
	 * 
	 * @return the byte read
	 */
	public int read() throws IOException
	{
		return readByte() & 0xff;
	}

	/**
	 * Method to read an int
	 * 
	 * @return the int read
	 */
	public int readInt() throws IOException
	{
		if (checkBuffer(4))
			return current.getInt();
		else
			return (int) readNative(4);
	}

	/**
	 * Method to read a short
	 * 
	 * @return the short read
	 */
	public short readShort() throws IOException
	{
		if (checkBuffer(2))
			return current.getShort();
		else
			return (short) readNative(2);
	}

	/**
	 * Method to read a long
	 * 
	 * @return the long read
	 */
	public long readLong() throws IOException
	{
		if (checkBuffer(8))
			return current.getLong();
		else
			return readNative(8);
	}

	/**
	 * Method to read a float
	 * 
	 * @return the float read
	 */
	public float readFloat() throws IOException
	{
		int bits;
		if (checkBuffer(4))
			bits=current.getInt();
		else
			bits=(int)readNative(4);
		
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Method to read a double
	 * 
	 * @return the double read
	 */
	public double readDouble() throws IOException
	{
		long bits;
		if (checkBuffer(8))
			bits=current.getLong();
		else
			bits=readNative(8);
		
		return Double.longBitsToDouble(bits);
	}

	/**
	 * Method to rollback a byte
	 * 
	 * @param aCount
	 *            the byte to rollback
	 */
	public void rollback(byte aCount)
	{
		byte[] b = new byte[1];
		b[0] = aCount;
		rollback(b, 0, 1);
	}

	/**
	 * Method to read a string
	 * 
	 * @return the string
	 */
	public String readString() throws IOException
	{
		int size = readInt();

		// The limit applies only when positive; a non-positive size yields an empty string without
		// reading data.
		if (myMaxBufferSize > 0)
			if (size > myMaxBufferSize)
			{
				fConstants.logger.error("IO : Input exceeded input buffer size");
				throw new IOException("IO : Input exceeded input buffer size");
			}
		if (size > 0)
		{
			byte[] b = myMemoryManager.allocateBuffer(size, myMemoryHandler);
			readComplete(b, size);
			return fStringByteConverter.convert(b);
		} else
		{
			return "";
		}
	}

	/**
	 * Method to read a byte array
	 * 
	 * @return the byte array
	 */
	public byte[] readByteArray() throws IOException
	{

		int size = readInt();
		if (myMaxBufferSize > 0)
		{
			if (size > myMaxBufferSize)
			{
				fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + size + "]");

				throw new IOException("IO : Input exceeded input buffer size");
			}
		}
		
		// A zero or negative size returns the shared empty array instead of allocating.
		if (size > 0)
		{
			byte[] b = myMemoryManager.allocateBuffer(size, myMemoryHandler);
			readComplete(b, size);
			return b;
		} else
		{
			return myZeroByte;
		}
	}

	/**
	 * Method to read a custom class
	 * 
	 * @return the fExternalable
	 */
	public fBaseEvent readEvent() throws IOException
	{
		throw new IOException("No factory to load fExternalable classes");
	}

	/**
	 * Method to fill an externally supplied buffer
	 * 
	 * @param aBuffer
	 *            the buffer that should be filled from the stream
	 * 
	 * @return the number of bytes read to fill the buffer
	 */
	public int read(byte[] aBuffer) throws IOException
	{
		readComplete(aBuffer, aBuffer.length);
		return aBuffer.length;
	}

	/**
	 * Method to get the byte count on the buffer
	 * 
	 * @return the number of bytes inside the stream buffer
	 */
	public long getByteCount()
	{
		return 0;
	}

	/**
	 * Method to complete the read of a buffer
	 * 
	 * @param aBuffer
	 *            the buffer to fill
	 * @param anOffset
	 *            the number of bytes to read
	 * @throws IOException
	 *             if an error occurs
	 */
	protected void readComplete(byte[] aBuffer, int anOffset) throws IOException
	{
		readComplete(aBuffer, 0, anOffset);
	}

	/**
	 * Method to complete the read of a buffer
	 * 
	 * @param aBuffer
	 *            the buffer to fill
	 * @param anOffset
	 *            the offset to start at
	 * @param aTotal
	 *            the number of bytes to read
	 * @return the number of bytes read
	 * @throws IOException
	 *             if an error occurs
	 */
	protected int readComplete(byte[] aBuffer, int anOffset, int aTotal) throws IOException
	{
		if (myMaxBufferSize > 0)
			if (aTotal > myMaxBufferSize)
				throw new IOException("Exceeded maximum buffer size");
		
		// If the whole request fits in the current page it is copied in one go.
		if (checkBuffer(aTotal))
		{			
			current.get(aBuffer, anOffset, aTotal);
			return aTotal;
		}
		
		// Otherwise drain this page, advance, and recurse for the rest; for 10 bytes with 3 left,
		// 3 are copied here and 7 requested from the next page.
		int read=current.available();
		current.get(aBuffer, anOffset, read);
		// The next page is swapped in here; a null chain makes the recursive call to checkBuffer
		// throw.
		current=current.getChain();
		if (current!=null)
		{
			current.swapIn();
			current.setAccessTime(fTimer.currentTimeMillis());
		}
		return read+readComplete(aBuffer, anOffset+read, aTotal-read);
	}


	/**
	 * Method to read a native value
	 * 
	 * @param aSize
	 *            the number of bytes to read
	 * @return the native value
	 */
	public long readNative(int aSize) throws IOException
	{
		// Bytes are combined big-endian; for 4 bytes 01 02 03 04 the result is 0x01020304. Sizes
		// other than 8 or 4 are treated as 2.
		readComplete(myTempBuf, aSize);

		long result = 0;
		if (aSize == 8)
		{
			result = (((long) (myTempBuf[0] & 0xff)) << 56) | result;
			result = (((long) (myTempBuf[1] & 0xff)) << 48) | result;

			result = (((long) (myTempBuf[2] & 0xff)) << 40) | result;
			result = (((long) (myTempBuf[3] & 0xff)) << 32) | result;

			result = (((long) (myTempBuf[4] & 0xff)) << 24) | result;
			result = (((long) (myTempBuf[5] & 0xff)) << 16) | result;

			result = (((long) (myTempBuf[6] & 0xff)) << 8) | result;
			result = ((long) (myTempBuf[7] & 0xff)) | result;
		} else if (aSize == 4)
		{
			result = (((long) (myTempBuf[0] & 0xff)) << 24) | result;
			result = (((long) (myTempBuf[1] & 0xff)) << 16) | result;

			result = (((long) (myTempBuf[2] & 0xff)) << 8) | result;
			result = ((long) (myTempBuf[3] & 0xff)) | result;

		} else
		{
			result = (((long) (myTempBuf[0] & 0xff)) << 8) | result;
			result = ((long) (myTempBuf[1] & 0xff)) | result;
		}
		return result;
	}

}
