/*
 * Wraps a memory-mapped region of a file, obtained from and released through fEventManager, and
 * guards every read, write and flush with a closed flag. Once close has unmapped the region, later
 * accesses log a warning and return -1 or null instead of touching the buffer, and a second close
 * only logs. When debug mapping is enabled, close records its own stack trace, so each later
 * warning also shows where the buffer was closed.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

public class fMemoryMappedBuffer
{
    private final String myFileName;
    private final RandomAccessFile myFile;
    private final MappedByteBuffer myBuffer;

    private boolean isClosed;

    /**
     * Set only by close when sDebug is on; logError prints it after the access warning, so both
     * the late access and the earlier close can be traced.
     */
    private Exception closeStack;

    private static final boolean sDebug = fEnvironment.isDebugEnabled("MemoryMapping");

    /**
     * Maps the whole file; the other two constructors also pass a start offset and optionally a
     * length, and all three delegate the mapping to fEventManager.
     */
    public fMemoryMappedBuffer(String aFileName, RandomAccessFile aFile)
    {
        myFileName = aFileName;
        myFile = aFile;
        myBuffer = fEventManager.map(myFileName, myFile);
        isClosed = false;
    }
    public fMemoryMappedBuffer(String aFileName, RandomAccessFile aFile, int aStart)
    {
        myFileName = aFileName;
        myFile = aFile;
        myBuffer = fEventManager.map(myFileName, myFile, aStart);
        isClosed = false;
    }
    public fMemoryMappedBuffer(String aFileName, RandomAccessFile aFile, int aStart, int aLength)
    {
        myFileName = aFileName;
        myFile = aFile;
        myBuffer = fEventManager.map(myFileName, myFile, aStart, aLength);
        isClosed = false;
    }

    public void close()
    {
        // A repeated close is reported like any other access after closing, and the unmap is not
        // repeated.
        if(isClosed)
        {
            logError();
            return;
        }
        isClosed = true;
        // Unmap only when a mapping was obtained; the closed flag is set either way.
        if(myBuffer != null)
        {
            fEventManager.unmap(myFileName, myFile, myBuffer);
        }
        if(sDebug)
        {

            closeStack = new Exception("Closed by thread");
            closeStack.fillInStackTrace();

        }
    }

    public long getLong(int aKeyIndex)
    {
        if(isClosed)
        {
            logError();
            return -1;
        }
        // Absolute read at byte offset aKeyIndex; the buffer position is left unchanged.
        return myBuffer.getLong(aKeyIndex);
    }

    public double getDouble(int aOffset)
    {
        if(isClosed)
        {
            logError();
            return -1;
        }
        return myBuffer.getDouble(aOffset);
    }

    public int getInt(int aOffset)
    {
        if(isClosed)
        {
            logError();
            return -1;
        }
        return myBuffer.getInt(aOffset);
    }

    /**
     * Absolute write at the byte offset; it returns the mapped buffer itself, or null when closed.
     */
    public ByteBuffer putDouble(int aKeyIndex, double aKey)
    {
        if(isClosed)
        {
            logError();
            return null;
        }
        return myBuffer.putDouble(aKeyIndex, aKey);
    }

    public ByteBuffer putInt(int aKeyIndex, int aKey)
    {
        if(isClosed)
        {
            logError();
            return null;
        }
        return myBuffer.putInt(aKeyIndex, aKey);
    }

    public ByteBuffer putLong(int aKeyIndex, long aKey)
    {
        if(isClosed)
        {
            logError();
            return null;
        }
        return myBuffer.putLong(aKeyIndex, aKey);
    }

    public void position(int aIndex)
    {
        if(isClosed)
        {
            logError();
        }
        myBuffer.position(aIndex);
    }

    /**
     * Relative bulk write: copies the array at the current position, which position() sets, and
     * advances it.
     */
    public ByteBuffer put(byte[] empty)
    {
        if(isClosed)
        {
            logError();
            return null;
        }
        return myBuffer.put(empty);
    }

    public LongBuffer asLongBuffer()
    {
        if(isClosed)
        {
            logError();
            return null;
        }
        return myBuffer.asLongBuffer();
    }

    public void flush()
    {
        if(isClosed)
        {
            logError();
        } else
        {
            // force writes modified content of the mapping back to the file.
            myBuffer.force();
        }
    }

    private void logError()
    {
        // The exception is built only to carry a stack trace of the offending call into the
        // warning log.
        IOException err = new IOException("MemoryMappedBuffer access while buffer closed");
        err.fillInStackTrace();
        fConstants.logger.warn(err);
        if(closeStack != null)
        {
            fConstants.logger.warn(closeStack);
        }
    }
}
