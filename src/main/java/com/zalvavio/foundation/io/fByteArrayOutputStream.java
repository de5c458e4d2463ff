/*
 * ByteArrayOutputStream whose backing arrays come from, and return to, the shared memory manager.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class fByteArrayOutputStream extends ByteArrayOutputStream
{
    public fByteArrayOutputStream()
    {
        this(32);
    }
    
    public fByteArrayOutputStream(int size)
    {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                                               + size);
        }
        buf = fMemoryManager.getInstance().allocateBuffer(size);
    }
    
    /**
     * Copies exactly count bytes into a buffer taken from the memory manager.
     */
    public byte[] toByteArray()
    {
        byte[] newbuf = fMemoryManager.getInstance().allocateBuffer(count);
        System.arraycopy(buf, 0, newbuf, 0, count);
        return newbuf;
    }
    
    /**
     * Returns the live internal array, which may be longer than the data; pair it with len().
     */
    public byte[] toByteArrayNoCopy(){
    	return buf;
    }
    
    public int len(){
    	return this.count;
    }
    
    /**
     * Returns the buffer to the memory manager and drops it, so the stream must not be used
     * afterwards.
     */
    public void close() throws IOException{
        fMemoryManager.getInstance().release(buf);
        buf = null;
    }
}
