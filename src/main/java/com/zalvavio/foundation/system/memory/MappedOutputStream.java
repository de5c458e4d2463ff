/*
 * Writes values into a chain of pages taken from an fMemoryPageManager, in the layout
 * MappedInputStream reads back. The first write allocates the head page through checkBuffer.
 * Whenever the current page lacks room, link asks the manager to chain a new page after it. Values
 * that fit go straight into the page; longer byte runs are spread over pages by split, and numbers
 * that straddle a boundary go out through writeNative. getRecord hands over the head and resets
 * the stream, so the next write starts a new chain.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * 
 * Memory mapped output stream
 *
 */
public class MappedOutputStream extends PagedOutputStream
{	

	/**
	 * First page of the chain being built; null until the first write and again after getRecord or
	 * flush.
	 */
	private fPage head;
	private fPage current;
	
	private final fMemoryPageManager myManager; 
    private final byte[] workingBuf = new byte[8];
		
	public MappedOutputStream(fMemoryPageManager m) throws IOException
	{
		super(null);

		myManager = m;
		
		current = null;
		head = null;	
	}
	
	/**
	 * Returns null if nothing was written since the last reset.
	 */
	public fPage getRecord()
	{
		fPage res = head;
		
		head = null;
		current = null;

		return res;
	}

	private boolean checkBuffer(int i) throws IOException
	{
		if (current == null)
		{
			current = myManager.allocate();
			current.setAccessTime(fTimer.currentTimeMillis());
			head = current;
			
		}
		
		return (current.available() >= i);
	}

	private void link() throws IOException
	{
		// current is also set to a new buffer
		current = myManager.chain(current);
		
		// new page added
		current.setAccessTime(fTimer.currentTimeMillis());
	}
	
	/**
	 * Example: len 10 with 3 bytes free puts 3 bytes, links a page, then calls write(b, off+3, 7),
	 * which splits again if 7 still does not fit.
	 */
	private void split(byte[] b, int off, int len) throws IOException
	{
		int remaining = current.available();
		current.put(b,off,remaining);

		link();
		
		int rem = len - remaining;
		if (rem != 0) write(b, off + remaining, rem);
	}

	public void writeBoolean(boolean i) throws IOException
	{
		// Stores 1 for true and 0 for false, the only byte value readBoolean takes as true.
		if (i != false) writeByte((byte)1);
		else writeByte((byte)0);		
	}

	public void write(int b) throws IOException
	{
		writeByte((byte)b);		
	}

	public void writeByte(byte i) throws IOException
	{
		if (checkBuffer(1))
		{
			current.putByte(i);
		}
		else
		{
			// Retries on the newly chained page once the current one is full.
			link();
			writeByte(i);
		}
	}

	public void writeInt(int i) throws IOException
	{
        if (checkBuffer(4))
        	current.putInt(i);
		else writeNative(i, 4);
	}

	public void writeLong(long i) throws IOException
	{
        if (checkBuffer(8))
        	current.putLong(i);
		else writeNative(i, 8);
	}

	public void writeShort(short i) throws IOException
	{
		if (checkBuffer(2))
        	current.putShort(i);
		else writeNative(i, 2);
	}

	public void writeFloat(float i) throws IOException
	{
        if (checkBuffer(4))
        	current.putFloat(i);
		else writeNative(Float.floatToIntBits(i), 4);
	}

	public void writeDouble(double i) throws IOException
	{
        if (checkBuffer(8))
        	current.putDouble(i);
		else writeNative(Double.doubleToLongBits(i), 8);
	}

	public void writeString(String value) throws IOException
	{
		if (value == null)
		{
			writeInt(0);
		}
		else
		{
			byte[] b = fStringByteConverter.convert(value);
			writeByteArray(b);
		}
		
	}

	public void writeByteArray(byte[] value) throws IOException
	{
		if (value == null)
		{
			writeInt(0);
		}
		else
		{
			int len = value.length;
			// The length goes first so the reader's readInt knows how many bytes follow; a null
			// array and an empty one both write length 0 and read back empty.
			writeInt(len);
			if (checkBuffer(len))
			{
				current.put(value);
			}
			else
			{
				// split into two buffers
				split(value,0,value.length);
			}
		}
	}

	public void write(byte[] value) throws IOException
	{
		write(value,0,value.length);
	}

	public void write(byte[] value, int offset, int length) throws IOException
	{
		if (checkBuffer(length))
		{
			current.put(value,offset,length);
		}
		else
		{
			// split into two buffers
			split(value,offset,length);
		}
	}

	/**
	 * Only drops head and current, so getRecord must be called first to keep the chain written so
	 * far.
	 */
	public void flush() throws IOException
	{
		head = null;
		current = null;
	}

	public void writeExternalable(fExternalable aExternalable) throws IOException 
	{
		aExternalable.writeExternal(this);
	}

	public void close() throws IOException
	{
		try
		{
			flush();
		}
		catch (Exception ex)
		{
			fConstants.logger.warn(ex);
		}
	}

	public long getByteCount()
	{
		return super.getByteCount();
	}
	
	public void setByteCount(long b) {}
	
	// helping method to write a fixed width number (short, int, long) in big endian order; a value
	// that starts a new page is written there whole, in the page's order, as the reader reads it
    private void writeNative(long l, int byteNum) throws IOException
    {
        if (current.available() == 0)
        {
            link();
            if (byteNum == 8) current.putLong(l);
            else if (byteNum == 4) current.putInt((int) l);
            else current.putShort((short) l);
            return;
        }
        // 8 byte 
        if (byteNum == 8)
        {
            workingBuf[0] = (byte)((l >>> 56) & 0x00000000000000FFL);
            workingBuf[1] = (byte)((l >>> 48) & 0x00000000000000FFL);
            workingBuf[2] = (byte)((l >>> 40) & 0x00000000000000FFL);
            workingBuf[3] = (byte)((l >>> 32) & 0x00000000000000FFL);
            workingBuf[4] = (byte)((l >>> 24) & 0x00000000000000FFL);
            workingBuf[5] = (byte)((l >>> 16) & 0x00000000000000FFL);
            workingBuf[6] = (byte)((l >>> 8) & 0x00000000000000FFL);
            workingBuf[7] = (byte)(l & 0x00000000000000FFL);
            // Only the 8-byte case writes the whole of workingBuf; the shorter cases pass a
            // length.
            write(workingBuf);
        }
        // 4 byte
        else if (byteNum == 4)
        {
            workingBuf[0] = (byte)((l >>> 24) & 0x00000000000000FFL);
            workingBuf[1] = (byte)((l >>> 16) & 0x00000000000000FFL);
            workingBuf[2] = (byte)((l >>> 8) & 0x00000000000000FFL);
            workingBuf[3] = (byte)(l & 0x00000000000000FFL);
            write(workingBuf,0,4);
        }
        else // 2 byte
        {
            workingBuf[0] = (byte)((l >>> 8) & 0x00000000000000FFL);
            workingBuf[1] = (byte)(l & 0x00000000000000FFL);
            write(workingBuf,0,2);
        }
    }
	
}
