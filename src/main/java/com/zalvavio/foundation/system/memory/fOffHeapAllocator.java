/*
 * Provides one shared allocator that hands out direct buffers, read-write mapped file buffers and
 * raw native memory. Each request is first checked against the free direct memory reported by
 * fMemoryManager. While a request does not fit, checkMemory asks fPageMonitor to react to the
 * shortage; after enough tries it also reports the error to the memory manager and the application
 * on each further pass.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Off heap allocator, manages direct memory allocations
 */
public class fOffHeapAllocator
{
    /**
     * allocateMemory and freeMemory do their native allocation and freeing through this handle.
     */
    private final static fUnSafe unsafe = fJDKHelperBase.getUnsafe();

    private static final fOffHeapAllocator sAllocator = new fOffHeapAllocator();

    public static fOffHeapAllocator getAllocator()
    {
        return sAllocator;
    }

    private fOffHeapAllocator()
    {
        fConstants.logger.log("Startup> Direct Memory Manager detected " + fMemoryManager.getInstance().getMaxDirectMemory() + " direct memory quota");
    }

    public long getTotalDirectMemory()
    {
        return fMemoryManager.getInstance().getMaxDirectMemory();
    }

    public long getUsedDirectMemory()
    {
        return fMemoryManager.getInstance().getUsedDirectMemory();
    }

    public ByteBuffer allocate(final int aSize)
    {
        checkMemory(aSize);
        return ByteBuffer.allocateDirect(aSize);
    }
    
    public ByteBuffer allocateMapped(final FileChannel aChannel, final long aPosition, final int aSize) throws IOException
    {
        checkMemory(aSize);
        return aChannel.map(FileChannel.MapMode.READ_WRITE, aPosition,aSize);
    }

    public long allocateMemory(final int aSize)
    {
        checkMemory(aSize);
        return unsafe.allocateMemory(aSize);
    }
    
    public void release(int aSize)
    {
    }
    
    public void freeMemory(final long anAddress,int aSize)
    {
        unsafe.freeMemory(anAddress);
    }

    private void checkMemory(final int aRequested)
    {
        int counter = 0;
        // The loop ends only once free direct memory exceeds the request, so a request equal to
        // the free amount still waits; the check is repeated after each handling pass.
        while(aRequested >= fMemoryManager.getInstance().getFreeDirectMemory())
        {
            // Once counter passes 10, from the twelfth pass on, both errors are reported on every
            // pass and the loop keeps going.
            if(counter > 10)
            {
                Constants.log("Exceeded direct memory allocation");
                    fMemoryManager.getInstance().handleOutOfMemoryException(new OutOfMemoryError("Exceeded direct memory allocation"));
                    fBaseApplication.getApplication().memoryError("Exceeded direct memory allocation");
            }
            handleOOMException();
            counter++;
        }
    }
    
    public void handleOOMException()
    {
        fPageMonitor.getInstance().outOfMemoryException();
    }
}
