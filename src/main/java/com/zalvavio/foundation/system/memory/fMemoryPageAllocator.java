/*
 * Allocates fixed-size pages from off-heap memory through the shared fOffHeapAllocator and wraps
 * each buffer in an fMemoryPage that keeps its handle and a reference back to this allocator. A
 * running count of live pages goes up in allocate and down in release. There is no backing file,
 * so reload is always false, and extend, trim and compact only report or do nothing.
 */
package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class fMemoryPageAllocator implements fMemoryAllocator {
    private final int myPageSize;
    private int allocationCount;

    public fMemoryPageAllocator(int pageSize) {
        myPageSize = pageSize;
        allocationCount = 0;
    }
    
    /**
     * The count is raised before the buffer is requested.
     */
    public fMemoryPage allocate(long handle) throws IOException {
        allocationCount++;
        return new fMemoryPage(allocate(), handle, this);
    }

    public String getName() {
        return "OffHeap";
    }

    /**
     * Reports 10 without growing anything; pages are created on demand.
     */
    public long extend() throws IOException {
        return 10;
    }

    public int getBufferSize() {
        return myPageSize;
    }

    public boolean supportSwapOut() {
        return false;
    }

    public void close() throws IOException {
    }

    public boolean reload() {
        return false;
    }

    public int bufferSize() {
        return myPageSize;
    }

    public int initialAllocation() {
        return 1;
    }

    public int allocated() {
        return allocationCount;
    }

    private ByteBuffer allocate() throws IOException {
        return fOffHeapAllocator.getAllocator().allocate(myPageSize);
    }

    /**
     * Passes the page size to the shared allocator's release and then clears the page; each call
     * lowers the count by one.
     */
    public void release(fPage page) throws IOException {
        allocationCount--;
        fOffHeapAllocator.getAllocator().release(myPageSize);
        page.clear();
    }

    public long unMapIdlePages() {
        return 0;
    }
    
    public void compact() throws IOException {
    }

    public void trim(long pos) {
    }

    public int getUsableBufferSize() {
        return myPageSize-16;
    }
}
