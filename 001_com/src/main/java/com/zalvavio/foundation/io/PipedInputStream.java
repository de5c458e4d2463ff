package com.zalvavio.foundation.io;

import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * InputStream backed by a circular byte buffer that is filled by a writer
 * through pushData. Readers and the writer wait on each other when the
 * buffer is empty or full, timing out after twice the keep alive interval.
 *
 */
public class PipedInputStream extends InputStream
{
    /**
     * This is the length of each wait slice in ms. The timeouts add it up in steps instead of
     * reading a clock.
     */
    private static long sMyTimeout = 1000;
    private final byte[] myBuffer;
    /**
     * myIn is the next write position, or -1 when the buffer is empty. When myIn equals myOut, the
     * buffer is full.
     */
    private final CacheLinePaddedLong myIn;
    public final CacheLinePaddedLong myOut;
    private boolean isClosedByReader = false;
    boolean isClosedByWriter =false;
    
    /**
     * Creates a PipedInputStream with the specified size
     * 
     * @param size the size of the buffer
     */
    public PipedInputStream(int size) 
    {
        myBuffer=fMemoryManager.getInstance().allocateBuffer(size);
        // Setup volatiles
        myIn = new CacheLinePaddedLong(-1);
        // myOut is the next read position. It wraps to 0 at the buffer length.
        myOut = new CacheLinePaddedLong(0);
    }
        
    /**
     * Reads a single byte, waiting for the writer until data is available
     * or the keep alive based timeout expires
     */
    public synchronized int read() throws IOException
    {
        if(isClosedByReader) throw new IOException("Stream closed");
        
        // This only counts wait slices, so elapsed time is an estimate in steps of sMyTimeout.
        long timeSinceLastReadOrWrite = 0;
        while(myIn.get() < 0)
        {
            // Timeout on read
            if(timeSinceLastReadOrWrite>ConnectionSingletons.getKeepAlive()*2) 
            {
                break;
            }
            
            if(isClosedByWriter || isClosedByReader) return -1;
            
            // Wakes a writer that is blocked in waitForWriter before this thread waits for data.
            notifyAll();
            try 
            {
                wait(sMyTimeout);
            }
            catch (InterruptedException e) 
            {
                throw new InterruptedIOException();
            }
            timeSinceLastReadOrWrite+=sMyTimeout;
        }
        
        // This check uses >= while the loop uses >, so the exception is thrown when the loop exits
        // at exactly twice the keep alive. With a keep alive of 0, the loop breaks at once, but no
        // timeout is thrown because the counter is still 0.
        if(timeSinceLastReadOrWrite>=ConnectionSingletons.getKeepAlive()*2) 
        {
            fConstants.logger.debug("Input stream timeout, current state of isClosedByReader: " + isClosedByReader + ", isClosedByWriter: " + isClosedByWriter);
            throw new IOException("Timeout : Failed to read data from connection for "+timeSinceLastReadOrWrite+"ms");
        }
        
        int ret = (myBuffer[(int)myOut.getAndincrement()] & 0xff);
        // Wraps the read position at the end of the circular buffer.
        if (myOut.get() >= myBuffer.length) {
            myOut.set(0);
        }
        // Once the reader catches up with the writer, the buffer is empty again, so myIn goes back
        // to -1.
        if (myIn.get()==myOut.get()) {
            myIn.set(-1);
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException 
    {
        if (b == null) 
        {
            throw new NullPointerException();
        } else if (len == 0) {
	        return 0;
        } else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }

        // The first byte is read through read() so that the blocking and timeout rules apply.
        // Further bytes are copied only while data is already present, without waiting.
        int c = read();
        if (c < 0) {
            return -1;
        }
        b[off] = (byte) c;
        int rlen = 1;  
        while ( (myIn.get() >= 0) && (--len > 0) ) 
        {
            b[off + rlen] = myBuffer[(int)myOut.getAndincrement()];
            rlen++;
            if (myOut.get() >= myBuffer.length) {
                myOut.set(0);
            }
            if (myIn.get()==myOut.get()) {
                myIn.set(-1);
            }
        }
        return rlen;
    }
    
    public synchronized int available() 
    {
        // A closed stream reports nothing available, even if bytes remain in the buffer.
        if(isClosedByReader || isClosedByWriter) return 0;
        
        if (myIn.get() < 0) {
            return 0;
        }
        
        // Same position
        if (myIn.get() == myOut.get()) {
            // When myIn equals myOut, the buffer is full, so the whole buffer is readable.
            return myBuffer.length;
        }
        
        // Writer hasn't wrapped
        if (myIn.get() > myOut.get()) {
            return (int)(myIn.get() - myOut.get());
        }
        
        // Writer has wrapped
        return (int)(myIn.get() + myBuffer.length - myOut.get());
    }
    
    /**
     * Close the stream (will be called from another thread)
     * No need to synchronize as the flag will just inconvenience one more attempt to write/read/available 
     *
     */
    public void close() throws IOException 
    {
        // This flag is set outside the lock so that a thread blocked in read() sees it on its next
        // wait slice.
        isClosedByReader=true;
        synchronized(this) 
        {
            // Marks the buffer as empty before it is released, so the indexes no longer point into
            // it.
            myIn.set(-1);
        }
        // Release the buffer back to the memory buffer
        fMemoryManager.getInstance().release(myBuffer);
    }
    
    // Creates space on the buffer if there is none
    // Should only be called if no space available on buffer
    // and within a synchronized block
    private void waitForWriter() throws IOException 
    {
        long timeSinceLastReadOrWrite = 0;
        // Waits while the buffer is full. The loop ends when a reader frees space or the keep
        // alive based limit is reached.
        while (myIn.get() ==myOut.get() && timeSinceLastReadOrWrite < ConnectionSingletons.getKeepAlive()*2) {
            if(isClosedByReader) throw new IOException("Stream has been closed");
            
            notifyAll();
            try 
            {
                wait(sMyTimeout);
            }
            catch (InterruptedException e) 
            {
                throw new InterruptedIOException();
            }
            timeSinceLastReadOrWrite+=sMyTimeout;
            if(timeSinceLastReadOrWrite>=ConnectionSingletons.getKeepAlive()*2) 
            {
                throw new IOException("Timeout : Failed to read data from connection for "+timeSinceLastReadOrWrite+"ms");
            }
        }
    }
    
    /* fills the read buffer and marks the data as being ready for processing */
    synchronized void pushData(final byte[] b, int off, int len) throws IOException 
    {
        // Rejects writes after either side has closed.
        if(isClosedByWriter || isClosedByReader) throw new IOException("Stream closed");
        
        while (len > 0) {
            // Check if there is space
            if (myIn.get() ==myOut.get()) {
                waitForWriter();
                if(isClosedByReader) throw new IOException("Stream closed");
            }
            
            long size=0;
            
            // Is there is a contiguous block to put it
            if (myOut.get() < myIn.get()) {
                size = myBuffer.length - myIn.get();
            }

            
            else if (myIn.get() < myOut.get()) {
                // A value of -1 means the buffer is empty. Both positions are reset to 0 so the
                // whole array can be used as one contiguous block.
                if (myIn.get() == -1) {
                    // Reset
                    myIn.set(0);
                    myOut.set(0);
                    size = myBuffer.length - myIn.get();
                } else {
                    // The writer is behind the reader after a wrap, so free space ends at the read
                    // position.
                    size = myOut.get() - myIn.get();
                }
            }
            
            // Limit to transfer size
            if (size > len) {
                size = len;
            }
            System.arraycopy(b, off, myBuffer, (int) myIn.get(), (int)size);
            len -= size;
            off += size;
            
            // Advance the write position
            myIn.set(myIn.get() + size);
            if (myIn.get() >= myBuffer.length) {
                myIn.set(0);
            }
        }
    }
}
