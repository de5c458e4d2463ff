/*
 * Reads and writes raw memory at a native address taken once from a direct ByteBuffer, with every
 * offset relative to that address and not checked against the buffer's limit. Once close() sets
 * the volatile flag, writes are silently dropped while reads keep working. spinWhileEqual waits
 * for a long slot to change, using a native routine when one is available and otherwise a busy
 * spin that escalates to parking. MemoryMappedPipeReader uses it to copy ring-buffer bytes and to
 * poll and publish sequence counters.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;
import com.zalvavio.foundation.utils.NativeAccess;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class DirectBufferAccess
{
    /**
     * With more than four processors the fallback wait starts with pure busy spinning; on smaller
     * machines it starts straight at the long-park stage.
     */
    private static final boolean sEnableFastLoop = Runtime.getRuntime().availableProcessors() > 4;
    private static final fUnSafe unsafe = fJDKHelperBase.getUnsafe();
    /**
     * Added to arrayOffset so that copyMemory addresses the first element of a byte[].
     */
    private static final long BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(byte[].class);
    
    private final long address;
    private volatile boolean closed;

    /**
     * @param buffer
     */
    public DirectBufferAccess(ByteBuffer buffer)
    {
        // The address is captured once, so the buffer has to stay mapped for as long as this
        // object is used.
        this.address = fUtilities.getMemoryAddress(buffer);
        this.closed = false;
    }
    
    /**
     * Close flag to prevent any further writes to memory if it's been marked for release
     */
    public void close()
    {
    	this.closed = true;
    	// The closing thread then parks for 100 LOCK_WAIT periods, giving a thread in the fallback
    	// loop, which re-checks closed on every pass, a window to see the flag.
    	LockSupport.parkNanos(Constants.LOCK_WAIT * 100L);
    }
    
    /**
     * @param offset
     * @param bytes
     * @param arrayOffset
     * @param length
     */
    public void get(int offset, byte[] bytes, int arrayOffset, int length)
    {
        // Reads are not gated by closed; length bytes are copied from address plus offset into
        // bytes starting at arrayOffset.
        unsafe.copyMemory(null, address + offset, bytes, BYTE_ARRAY_OFFSET + arrayOffset, length);
    }

    /**
     * @param offset
     * @param bytes
     * @param arrayOffset
     * @param length
     */
    public void put(int offset, byte[] bytes, int arrayOffset, int length)
    {
    	if (closed) return;
        unsafe.copyMemory(bytes, BYTE_ARRAY_OFFSET + arrayOffset, null, address + offset, length);
    }

    /**
     * @param offset
     * @return value
     */
    public long getLongVolatile(int offset)
    {
        return unsafe.getLongVolatile(null, address + offset);
    }

    /**
     * @param offset
     * @param value
     */
    public void putLongVolatile(int offset, long value)
    {
    	if (closed) return;
        unsafe.putLongVolatile(null, address + offset, value);
    }

    /**
     * @param offset
     * @param value
     */
    public void putOrderedLong(int offset, long value)
    {
    	if (closed) return;
        // Ordered store: the value becomes visible without a full fence, and earlier writes such
        // as copied data are not reordered after it.
        unsafe.putOrderedLong(null, address + offset, value);
    }

    /**
     * @param offset
     * @param value
     * @param spins
     * @return fromTheSource
     */
    public long spinWhileEqual(int offset, long value, long spins) throws IOException
    {
    	if (closed) throw new IOException("SHM> Stream has been closed");
    	if (NativeAccess.isAvailable())
    	{
    		return NativeAccess.spinWhileEqual(address + offset, value, spins);
    	}
    	else
    	{
	        long count = 0;
	        long fromTheSource = getLongVolatile(offset);
	        // Stage 0 busy-spins, 1 parks 1 ns, and 2 or more parks LOCK_WAIT. The stage rises
	        // each time count passes spins, so with spins 100 each stage lasts about 102 passes
	        // before escalating.
	        long previousAction = (sEnableFastLoop ? 0 : 2);
	        // Busy spin first, then back off to short parks, then to longer parks
	        while (fromTheSource == value && !closed)
	        {
	            if (count++ > spins)
	            {
	                // escalate the wait pattern and reset the count
	                previousAction++;
	                if (SHMConstants.sDebug)
	                {
	                    if (previousAction == 1)
	                    {
	                        fDriver.log("SHM> Yielding");
	                    }
	                    else if (previousAction == 2)
	                    {
	                        fDriver.log("SHM> Parking");
	                    }
	                }
	                count = 0;
	            }
	            
	            if (previousAction == 1)
	            {
	                LockSupport.parkNanos(1);
	            }
	            else if (previousAction >= 2)
	            {
	                LockSupport.parkNanos(Constants.LOCK_WAIT);
	            }
	            // Skipping the re-read after close lets the loop exit through its closed test.
	            if (!closed)
	            {
	            	fromTheSource = getLongVolatile(offset);
	            }
	        }
	        // A close during the wait wins over a changed value: the caller gets an IOException.
	        if (closed) throw new IOException("SHM> Stream has been closed");
	        return fromTheSource;
    	}
    }
}
