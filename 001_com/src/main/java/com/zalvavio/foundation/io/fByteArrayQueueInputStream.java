package com.zalvavio.foundation.io;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * InputStream that reads from a queue of byte arrays pushed by a producer.
 * Reads wait until a buffer is available or the stream is closed.
 *
 */
public class fByteArrayQueueInputStream extends InputStream 
{
	private final LinkedList<byte[]> myInputQueue = new LinkedList<byte[]>();
	private byte[] myWorkingBuffer=null;
	private int pos=0;
	private boolean isClosed=false;
	
	public synchronized int getQueueSize()
	{
	    return myInputQueue.size();
	}
	
	public synchronized void close() throws IOException 
	{
        // isClosed is set and the queue is cleared under the lock, and a waiting reader is woken
        // to see the close.
        super.close();
	    isClosed = true;
		myInputQueue.clear();
		notify();
	}
	
	public synchronized int read() throws IOException 
	{
		// Blocks until a buffer is queued. It polls every 100 ms until data arrives or the stream
		// closes.
		setupBuffer(true);
		byte r =  myWorkingBuffer[pos++];
		// Unlike read(byte[],int,int), a used-up buffer is not returned to the memory manager
		// here.
		if (myWorkingBuffer.length==pos) myWorkingBuffer = null;
		return r & 0xff;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException 
	{
		// Waits for data before validating the arguments, so a bad call can block first.
		setupBuffer(true);
		if (b == null) 
		{
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) 
		{
			throw new IndexOutOfBoundsException();
		}
		int l = len;
		// A read is limited to the current buffer, so a short count does not mean end of stream.
		int rem = myWorkingBuffer.length-pos;
		if(l>rem)
		{
			l=rem;
		}
		System.arraycopy(myWorkingBuffer, pos, b, off,l);
		pos+=l;
		if (myWorkingBuffer.length == pos)
		{
			//put this buffer back in the shared pool
			fMemoryManager.getInstance().release(myWorkingBuffer);
			myWorkingBuffer = null;
			pos = 0;
		}
		return l;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public synchronized long skip(long n) throws IOException 
	{
		setupBuffer(true);
		//not enough data in this buffer so grab another one
		if ((pos + n) > myWorkingBuffer.length)
		{
			long skipped = myWorkingBuffer.length - pos;
			long rem = n - skipped;
			//grab next buffer
			myWorkingBuffer = null;
			setupBuffer(true);
			//read remainder...
			return skipped + skip(rem) ;
		}
		if (n < 0)
		{
			return 0 ;
		}
		//we have enough to satify request
		pos += (int) n ;
		if (myWorkingBuffer.length == pos)
		{
			myWorkingBuffer = null;
			pos = 0;
		}
		return n ;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public synchronized int available() throws IOException 
	{
		if (isClosed)throw new IOException("Stream has been closed");
		if (myWorkingBuffer!=null)
		{
			if (myWorkingBuffer.length>pos) return myWorkingBuffer.length-pos;
		}
		// With no partial buffer, this returns the number of queued arrays, not a byte count.
		return this.myInputQueue.size();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() 
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) 
	{
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public synchronized void reset() 
	{
	}
	
	public synchronized void push(byte[] d)
	{
		myInputQueue.add(d);
		// Wakes one reader waiting in setupBuffer.
		notify();
	}

	/* private method for filling the read buffers and marking the buffer as being ready for processing */
	private synchronized void setupBuffer(boolean throwTimeOutExp) throws IOException 
	{
		if (isClosed)
		{
			throw new IOException("Input Stream has been closed");
		}
		if (myWorkingBuffer==null)
		{
			// When throwTimeOutExp is false, this does not wait. If the queue is empty,
			// myWorkingBuffer stays null.
			while (this.myInputQueue.size()==0 && throwTimeOutExp)
			{
				if (isClosed)
				{
					throw new IOException("Input Stream has been closed");					
				}
				try
				{
					wait(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (this.myInputQueue.size()!=0) this.myWorkingBuffer = this.myInputQueue.removeFirst();
			pos = 0;
		}
	}

    public boolean isClosed()
    {
        return isClosed;
    }
}
