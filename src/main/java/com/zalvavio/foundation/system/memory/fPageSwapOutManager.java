package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Plug in implementation to swap pages on or off the file system
 */
public interface fPageSwapOutManager
{
    /**
     * The routine used to scan for appropriate map pages
     * @param list of page managers with a reference to the mapped pages
     * @param immediate should pages be forced to disk or evicted (
     * out of memory scanning)
     */
    public void scanMapManagers(LinkedList<fMemoryPageManager> list, boolean immediate);
    
    /**
     * Unmap a page or set of pages, the implementation is callback by the
     * mechanism to evict pages
     * @param page to unmap
     * @return true on success
     * @throws IOException on IO error
     */
    public boolean unmap(Swapable page) throws IOException;
}
