package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves bytes from a fixed array first, then from the wrapped stream.
 */
public class fByteArrayCombinerInputStream extends InputStream 
{
	private byte[] myBuffer;
	private int pos;
	private InputStream myBaseInputStream;
	
	/**
	 * This stream combines a byte array and an input stream to provide an input stream where the data comes from the byte array and then switches to the input stream
	 * 
	 * @param theFixedBuffer The fixed buffer to first pull data from
	 * @param theInputStream The inputstream to pull data from once the fixed buffer is exhausted
	 */
	public fByteArrayCombinerInputStream(byte[] theFixedBuffer, InputStream theInputStream)
	{
		myBuffer = theFixedBuffer;
		myBaseInputStream = theInputStream;
		pos = 0;
	}
	
	public int read() throws IOException 
	{
		// After the array is used up, or if it was null from the start, every call goes to the
		// base stream.
		if (myBuffer == null) return myBaseInputStream.read();
		// An empty fixed array fails here on index 0.
		byte r =  myBuffer[pos];
		// The array is dropped after its last byte is served, so the next read switches to the
		// stream.
		if (pos>=myBuffer.length-1) myBuffer = null;
		else pos++;
		return r & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException 
	{
		if (b == null) throw new NullPointerException();
		else if ((off < 0) || (len < 0) || (off + len < 0)) throw new IndexOutOfBoundsException();
		else if (myBuffer == null) return myBaseInputStream.read(b, off, len);
		else
		{
			// A read never crosses from the array into the stream. It returns at most the bytes
			// left in the array, so callers must loop.
			int l = len;
			if(l>available())
			{
			    l=available();
			}
			
			System.arraycopy(myBuffer, pos, b, off,l);
			pos+=l;
			if (pos==myBuffer.length) myBuffer = null;
			return l;
		}
	}
	
    public synchronized long skip( long n ) 
    {
        // Always returns -1 and does not skip anything.
        return -1;
    }
    
	public int available() throws IOException 
	{
		// While the array is in use, only its remaining bytes are reported, not what the stream
		// holds.
		if (myBuffer == null) return myBaseInputStream.available();
		else return myBuffer.length - pos;
	}

	public boolean markSupported() 
	{
        return false;
	}

	public void mark(int readlimit) 
	{
        throw new Error("Function not supported");
	}

	public synchronized void reset() 
	{
		throw new Error("Function not supported");
	}
}
