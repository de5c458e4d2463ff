/*
 * Reads values back from a chain of fPage pages, starting at the page given to setRecord, which
 * must be called before any read. Every read goes through checkBuffer. Once the current page is
 * used up, checkBuffer moves current to the next chained page, swaps it in and stamps its access
 * time, then reports whether that page holds enough bytes. Values that fit are read straight from
 * the page. Values that straddle a page boundary are gathered through readComplete into myTempBuf
 * and rebuilt most significant byte first by readNative.
 */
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
 * Reads a set of mapped byte buffers
 * 
 */
public class MappedInputStream extends fEventInputStream
{	
	/**
	 * Page that reads come from; it moves along the chain as pages are used up and stays null
	 * until setRecord.
	 */
	private fPage current;
	private fPage head;
	
	/**
	 * 
	 * Creates a new MappedInputStream
	 */
	public MappedInputStream()
	{
		super(null, null, 10000, false);

		setMaxBufferSize(-1);
		
		current = null;
		head = null;
	}

    @Override
    public InputStream getPrimitiveInputStream()
    {
        return null;
    }

	public void setMemoryExceptionHandler(fMemoryExceptionHandler h)
	{
		myMemoryHandler = h;
	}
	
	public boolean isCanCompressBinary()
	{
		return false;
	}
    	
	public void setRecord(fPage aRecord) throws IOException
	{
		if (aRecord == null)
		{
			throw new IOException("Null record set");
		}

		// Only the head page is flipped here; checkBuffer and readComplete reach later pages by
		// swapping them in and setting their access time, without flipping them.
		head = aRecord;
		current = head;
		aRecord.swapIn();
		aRecord.flip();
		aRecord.setAccessTime(fTimer.currentTimeMillis());
	}
	
	public int available()
	{	
		int remaining = 0;
		if (current != null)
		{
			// Sums the bytes left in current and in every page after it in the chain, without
			// swapping any of them in; gives 0 when no record is set.
			remaining += current.available();

			fPage page = current.getChain();
			
			while (page != null)
			{
				remaining += page.available();
				page = page.getChain();
			}			
		}
		
		return remaining;
	}
	
	public void close()
	{
		try
		{
			// Failures are only logged, so close never throws.
			myMemoryManager.release(myTempBuf);
		}
		catch (Exception ex)
		{
			fConstants.logger.debug("IO exception : " + ex.getMessage());
			fConstants.logger.debug(ex);
		}
	}
	
	private boolean checkBuffer(int i) throws IOException
	{
		if (current == null)
		{
			throw new IOException("Record not initialised");
		}

		// At most one page is skipped, and only an empty one; a page with 2 bytes left stays
		// current for a 4-byte read, so checkBuffer returns false and the caller must read across
		// the boundary.
		if (current.available() == 0)
		{
			current = current.getChain();

			if (current == null)
			{
				throw new IOException("End of stream reached");
			}

			// swapping in
			current.swapIn();

			// page present in the chain
			current.setAccessTime(fTimer.currentTimeMillis());
		}
		
		return (current.available() >= i);
	}
	
	public boolean readBoolean() throws IOException
	{
		// Only a stored 1 reads as true; any other byte value reads as false.
		return (readByte() == 1);
	}
	
	/**
	 * reads a single byte
	 * 
	 * @return byte
	 * @throws IOException
	 */
	public byte readByte() throws IOException
	{
		checkBuffer(1);
		return current.getByte();
	}

	public int read() throws IOException
	{
		return readByte() & 0xff;
	}
	
    /**
     * reads a 4 byte int 
     * 
     * @return int
     * @throws IOException
     */
    public int readInt() throws IOException
    {
        if (checkBuffer(4))
        	return current.getInt();
        
        // Example: this page has 00 00 left and the next page starts 01 02; checkBuffer(4) is
        // false, and readNative gathers the four bytes across both pages and returns 258.
        return (int)readNative(4);
    }
    /**
     * reads a 2 byte short 
     * 
     * @return short
     * @throws IOException
     */
    public short readShort() throws IOException
    {
        if (checkBuffer(2))
        	return current.getShort();
        // The cast keeps the low 16 bits, so bytes FF FE give 65534 from readNative and -2 here.
        return (short)readNative(2);
    }
	
    public long readLong() throws IOException
    {
        if (checkBuffer(8))
        	return current.getLong();
        return readNative(8);
    }
        
    /**
     * float read implementation
     * 
     * @return float
     * @throws IOException 
     */
    public float readFloat() throws IOException
    {
		int i;
        if (checkBuffer(4))
        	i = current.getInt();
		else i = (int)readNative(4);
                	
		return Float.intBitsToFloat(i);
    }

    /**
     * double read implementation
     * 
     * @return double
     * @throws IOException
     */
    public double readDouble() throws IOException
    {
    	long i;
    	
        if (checkBuffer(8))
        	i = current.getLong();
		else i = readNative(8);
     
    	return Double.longBitsToDouble(i);
    }

	public void rollback(byte aData)
	{
		byte[] buf = new byte[1];
		buf[0] = aData;
		rollback(buf);
	}
	
	public void rollback(byte[] aData)
	{
	}

	public String readString() throws IOException
	{
		int len = readInt();
		// The limit applies only when myMaxBufferSize is positive; the constructor passes -1 to
		// setMaxBufferSize.
		if (myMaxBufferSize > 0 && len > myMaxBufferSize)
		{
			fConstants.logger.error("IO : Input exceeded input buffer size");
			throw new IOException ("IO : Input exceeded input buffer size");
		}

		// A zero or negative length, including the 0 written for a null string, reads back as an
		// empty string; readByteArray returns myZeroByte in the same case.
		if (len > 0)
		{
			byte[] arr = myMemoryManager.allocateBuffer(len,myMemoryHandler);
			readComplete(arr, len);
			return fStringByteConverter.convert(arr);
		} 
		else
		{
			return "";
		}
	}

	public byte[] readByteArray() throws IOException
	{

		int len = readInt();
		if (myMaxBufferSize > 0 && len > myMaxBufferSize)
		{
			fConstants.logger.error("IO : Input exceeded input buffer size:"+myMaxBufferSize + " requested [" + len + "]");
			throw new IOException ("IO : Input exceeded input buffer size");
		}

		if (len > 0)
		{
			byte[] arr = myMemoryManager.allocateBuffer(len,myMemoryHandler);
			readComplete(arr, len);
			return arr;
		} 
		else
		{
			return myZeroByte;
		}
	}


	public fBaseEvent readEvent() throws IOException
	{
		throw new IOException("No factory to load fExternalable classes");
	}

	public int read(byte[] buf) throws IOException
	{
		// Fills all of buf or throws, so the returned count is always buf.length.
		readComplete(buf, buf.length);
		return buf.length;
	}

	public long getByteCount()
	{
		return 0;
	}

	protected void readComplete(byte[] arr, int len) throws IOException
	{
		readComplete(arr,0,len);
	}

	/**
	 * Reads the specified amount of data into the array,
	 * continuing across chained pages
	 * @param arr The buffer to read into
	 * @param start The starting offset
	 * @param len The amount of data to read
	 */

	private void readComplete(byte[] arr, int start, int len) throws IOException
	{
		if (myMaxBufferSize > 0 && len > myMaxBufferSize)
		{
			throw new IOException ("Exceeded maximum buffer size");
		}

		// Example: len 10 with 3 bytes left copies those 3, moves to the next page and recurses
		// with start plus 3 and len 7; each recursion takes one more page, and running off the end
		// of the chain throws.
		if (checkBuffer(len))
		{
			current.get(arr,start,len);
		} 
		else
		{
			int remaining = current.available();
			current.get(arr,start,remaining);
			
			// This moves to the next page, swaps it in and refreshes its access time.
			current = current.getChain();			
			if (current == null)
			{
				throw new IOException("End of stream reached");
			}
			current.swapIn();
			current.setAccessTime(fTimer.currentTimeMillis());
			readComplete(arr,start+remaining,len-remaining);
		}
	}

	// helping method to read a fixed width number (short, int, long) in big endian order
	public long readNative(int byteNum) throws IOException 
	{
		// Any byteNum other than 8 or 4 is handled as 2.
		readComplete(myTempBuf, byteNum);
		
		long value = 0;
		if (byteNum == 8)
		{
			long b0 = myTempBuf[0] & 0xff;
			long b1 = myTempBuf[1] & 0xff;
			long b2 = myTempBuf[2] & 0xff;
			long b3 = myTempBuf[3] & 0xff;
			long b4 = myTempBuf[4] & 0xff;
			long b5 = myTempBuf[5] & 0xff;
			long b6 = myTempBuf[6] & 0xff;
			long b7 = myTempBuf[7] & 0xff;
			
			value = (b0 << 56) | (b1 << 48) | (b2 << 40) | (b3 << 32) |
					(b4 << 24) | (b5 << 16) | (b6 << 8) | (b7 );
		}
		else if (byteNum == 4)
		{
			long b0 = myTempBuf[0] & 0xff;
			long b1 = myTempBuf[1] & 0xff;
			long b2 = myTempBuf[2] & 0xff;
			long b3 = myTempBuf[3] & 0xff;
			
			// Example: bytes FF FF FF FE build 4294967294 as a long, which readInt's cast turns
			// into -2.
			value = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
		}
		else
		{
			long b0 = myTempBuf[0] & 0xff;
			long b1 = myTempBuf[1] & 0xff;
			
			value = (b0 << 8) | b1;
		}
		
		return value;
	}
    
}
