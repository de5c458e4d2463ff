/*
 * A page backed by a memory-mapped region of a file that can be unmapped and mapped again on
 * demand. swapOut gives the page to its allocator's release and marks it unmapped. swapIn asks the
 * owning fMemoryPageFileAllocator to map the same file offset again, rebuilds the native address
 * from the new mapping plus the map offset, and then swaps in any chained page. getType, allocate
 * and isActive call swapIn first, so touching an unmapped page remaps it, and isActive also
 * refreshes the last-access time.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.MappedByteBuffer;

public class fMemoryPageFile extends fMemoryPage {
    public fMemoryPageFile(MappedByteBuffer buffer, long handle, fMemoryAllocator allocator, long fileOffset) {
        // The map offset starts at 0, the length is the whole buffer capacity, and the page starts
        // out mapped.
        super(buffer, handle, allocator, 0, buffer.capacity(), fileOffset);
        isMapped = true;
    }

    public fPage.type getType() {
        try {
            // A failed remap is ignored here, so the type comes from the page as it stands.
            swapIn();
        } catch (IOException e) {
            //Ignore
        }
        return super.getType();
    }

    public void allocate() throws IOException {
        if (!isActive()) {
            throw new IOException("Buffer closed");
        }
        swapIn();
        super.allocate();
    }

    public boolean isActive() {
        if (!isMapped) {
            try {
                swapIn();
            } catch (Exception e) {
                fConstants.logger.warn(e);
            }
        }
        myLastAccessTime = fTimer.currentTimeMillis();
        return isActive;
    }

    public synchronized boolean swapOut() throws IOException {
        // Returns false when already unmapped, so repeated calls do not release the page twice.
        if (isMapped) {
            myAllocator.release(this);
            isMapped = false;
            return true;
        }
        return false;
    }

    public synchronized boolean swapIn() throws IOException {
        // Returns false without remapping when already mapped; with a chained page, that page's
        // result is returned in place of true.
        if (!isMapped) {
            myLastAccessTime = fTimer.currentTimeMillis();
            // The cast requires the owning allocator to be an fMemoryPageFileAllocator.
            myMap = ((fMemoryPageFileAllocator)myAllocator).allocate(myFileOffset, myAllocator.getBufferSize());
            try {
                // The address is read through reflection, and any failure becomes a
                // RuntimeException.
                myAddress = ((Long) addressMethod.invoke(myMap)).longValue() + myMapOffset;
            } catch (Exception e) {
                throw new RuntimeException("Method not supported");
            }
            isMapped = true;
            if (link!=null) {
                if (Constants.sDebug) {
                    Constants.debugMsg("Swapping in chained page "+link.getUniqueId());
                }
                return link.swapIn();
            }
            return true;
        }
        return false;
    }

    public boolean isLoaded() throws IOException {
        // Checks the field rather than isActive(), so no remap is attempted before the mapping is
        // queried.
        if (!isActive) {
            throw new IOException("Buffer closed");
        }
        return ((MappedByteBuffer)myMap).isLoaded();
    }

    public void load() throws IOException {
        if (!isActive) {
            throw new IOException("Buffer closed");
        }
        ((MappedByteBuffer)myMap).load();
    }

    public void force() throws IOException {
        if (!isActive) {
            throw new IOException("Buffer closed");
        }
        ((MappedByteBuffer)myMap).force();
    }

    public String getName() {
        return "fMemoryPageFile";
    }
}
