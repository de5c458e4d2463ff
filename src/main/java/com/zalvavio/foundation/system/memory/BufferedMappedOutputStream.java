package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffer implementation
 * 
 */
public class BufferedMappedOutputStream extends PagedOutputStream
{	

	private fPage head;
	private fPage current;
	
	private final fMemoryPageManager myManager; 
	private final ByteBuffer myTempBuf;
	
	// prevents numerous instance creations for flex writes
    private final byte[] workingBuf = new byte[8];
    
    /**
     * creates an instance of BufferedMappedOutputStream
     * 
     * @param manager
     * @throws IOException
     */
    public BufferedMappedOutputStream(fMemoryPageManager manager) throws IOException
	{
		super(null);
		myManager = manager;
		
		current = null;
		head = null;	
		// Native order, as the pages are read with Unsafe by MappedInputStream.
		myTempBuf = ByteBuffer.allocate(myManager.getUsableBufferSize()).order(ByteOrder.nativeOrder());
	}
	
	/**
	 * Copies any staged bytes into the current page and hands over the chain from its head. The
	 * stream is then empty and the next write allocates a new chain.
	 */
	public fPage getRecord()
	{
		if (myTempBuf.position() > 0)
		{
			// Staged bytes are copied from offset 0 of the current page, because each page gets
			// its staged contents in a single put.
			current.seek(0);
			try {
				current.put(myTempBuf.array(),0,myTempBuf.position());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			myTempBuf.rewind();
		}
		
		fPage res = head;
		head = null;
		current = null;

		return res;
	}
		
	/**
	 * Allocates the first page lazily and makes it the head, then reports whether the request
	 * fits in the space left in the staging buffer.
	 */
	private boolean checkBuffer(int i) throws IOException
	{
		if (current == null)
		{
			current = myManager.allocate();
			current.setAccessTime(fTimer.currentTimeMillis());
			head = current;
			
		}
		
		int remaining = myTempBuf.remaining() - i;
		return (remaining >= 0);
	}
	
	private void link() throws IOException
	{
		// the staged bytes belong to the page being left
		current.put(myTempBuf.array(), 0, myTempBuf.position());
		myTempBuf.rewind();
		// current is also set to a new buffer
		current = myManager.chain(current);
		
		// new page added
		current.setAccessTime(fTimer.currentTimeMillis());
	}
	
	/**
	 * Fills the staging buffer up to capacity, copies it into the current page, chains a new page
	 * and writes the rest through write. A 10 byte request with 4 bytes free puts 4 here and
	 * passes 6 on.
	 */
	private void split(byte[] data, int offset, int length) throws IOException
	{
		int remaining = myTempBuf.capacity() - myTempBuf.position();
		if (length > remaining)
		{
			// dump remaining and call write again with the leftover
			myTempBuf.put(data,offset,remaining);
		}
		else
		{
			myTempBuf.put(data,offset,length);
		}
		
		// write the temp buffer and link new, blank page
		current.put(myTempBuf.array(), 0, myTempBuf.position());
		myTempBuf.rewind();
		
		// A new page is chained even when the data fitted exactly, so the next write always starts
		// on an empty page.
		link();
		int rem = length - remaining;
		if (rem != 0) write(data, offset + remaining, rem);
	}

	public void writeBoolean(boolean i) throws IOException
	{
		if (i != false) writeByte((byte)1);
		else writeByte((byte)0);		
	}

	public void write(int b) throws IOException
	{
		writeByte((byte)b);		
	}

	public void writeByte(byte i) throws IOException
	{	
		if (checkBuffer(1)) myTempBuf.put(i);
		else
		{
			link();
			writeByte(i);
		}
	}

	/**
	 * Multi-byte writes that do not fit go through writeNative, which writes big-endian bytes
	 * through write and so can span two pages; a value that starts a new page is written there
	 * whole, in native order, as the reader then reads it from one page.
	 */
	public void writeInt(int i) throws IOException
	{
        if (checkBuffer(4)) myTempBuf.putInt(i);
        else writeNative(i, 4);
 	}

	public void writeLong(long i) throws IOException
	{
        if (checkBuffer(8)) myTempBuf.putLong(i);
        else writeNative(i, 8);
	}

	public void writeShort(short i) throws IOException
	{
		if (checkBuffer(2)) myTempBuf.putShort(i);
        else writeNative(i, 2);
	}

	public void writeFloat(float i) throws IOException
	{
        if (checkBuffer(4)) myTempBuf.putFloat(i);
        else writeNative(Float.floatToIntBits(i), 4);
	}

	public void writeDouble(double i) throws IOException
	{
        if (checkBuffer(8)) myTempBuf.putDouble(i);
        else writeNative(Double.doubleToLongBits(i), 8);
	}

	/**
	 * A null string is written as length 0, the same as an empty one, so a reader gets back an
	 * empty value for both.
	 */
	public void writeString(String value) throws IOException
	{
		if (value == null)
		{
			writeInt(0);
		}
		else
		{
			byte[] bytes = fStringByteConverter.convert(value);
			writeByteArray(bytes);
		}		
	}

	/**
	 * Layout is a 4 byte length followed by the bytes; null is written as length 0 with no body.
	 */
	public void writeByteArray(byte[] value) throws IOException
	{
		if (value == null)
		{
			writeInt(0);
		}
		else
		{
			int length = value.length;
			writeInt(length);
			if (checkBuffer(length))
			{
				myTempBuf.put(value);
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
			myTempBuf.put(value,offset,length);
		}
		else
		{
			// split into two buffers
			split(value,offset,length);
		}
	}

	/**
	 * Drops the page references and clears the staging buffer without copying staged bytes into a
	 * page, so anything written since the last getRecord is discarded.
	 */
	public void flush() throws IOException
	{
		head = null;
		current = null;
        myTempBuf.clear();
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
	
	// helping method to write a fixed width number (short, int, long) in big endian order
    private void writeNative(long l, int byteNum) throws IOException
    {
        if (!myTempBuf.hasRemaining())
        {
            link();
            if (byteNum == 8) myTempBuf.putLong(l);
            else if (byteNum == 4) myTempBuf.putInt((int) l);
            else myTempBuf.putShort((short) l);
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
