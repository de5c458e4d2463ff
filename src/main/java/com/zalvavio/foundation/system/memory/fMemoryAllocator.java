/*
 * Declares what every page allocator provides: creating and releasing fixed-size pages, growing
 * and trimming backing storage, reporting reload state and counts, and optional swap-out.
 */
package com.zalvavio.foundation.system.memory;

import java.io.IOException;

public interface fMemoryAllocator {
    public String getName();
    public void close() throws IOException;
    public long extend() throws IOException;
    public boolean reload();

    public int initialAllocation();
    public fPage allocate(long handle) throws IOException;
    public void release(fPage page) throws IOException;
    public void trim(long pos) throws IOException;
    public int allocated();
    public int getBufferSize();
    public int getUsableBufferSize();
    public boolean supportSwapOut();
    public long unMapIdlePages();
    public void compact() throws IOException;
}
