/*
 * Hands out pages as memory-mapped regions of one named file, placed after an 8-byte header that
 * holds a float version and an int buffer size. The constructor reloads the header when the file
 * exists and is longer than 8 bytes, rewrites it, and sizes a new file to whole buffers. allocate
 * maps the next region at a running offset that starts at 8 and advances one buffer per page, and
 * wraps it in an fMemoryPageFile that remaps itself later through allocate(offset, size). extend
 * adds 500 buffers, trim moves the offset and the file end back, and release unmaps a page through
 * its cleaner.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

public class fMemoryPageFileAllocator implements fMemoryAllocator {
    private final static int sFileExtensionSize = 500;
    private final static float sVersion = 1.0f;
    private final RandomAccessFile myFile;
    private final FileChannel myChannel;
    private final boolean reload;
    private final int myBufSize;
    private final int myInitSize;
    private final String myName;
    private int allocationCount;
    private long myFileOffset;

    public fMemoryPageFileAllocator(String name, int defaultBufSize, int initSize) throws Exception {
        myName = name;
        File file = new File(myName);
        // Needs strictly more than 8 bytes, so a file holding only a header is treated as new.
        reload = file.exists() && file.length() > 8;

        myFile = fFile.openRandomAccessFile(myName, "rw");
        int bufSize = defaultBufSize;
        if (reload) {
            float version = myFile.readFloat();
            if (version!=sVersion) {
                fConstants.logger.info("File Page Allocator detected version change");
            }
            bufSize = myFile.readInt();
            if (bufSize==0) {
                bufSize = defaultBufSize;
            }
        }

        myBufSize = bufSize;

        myFile.seek(0);
        myFile.writeFloat(sVersion);
        myFile.writeInt(myBufSize);
        if (!reload) {
            // Rounds down to whole buffers: an initSize of 10000 with 4096-byte buffers gives
            // 2*4096 = 8192 bytes and a count of 2.
            long size = ((long)(initSize / myBufSize))*myBufSize;
            myFile.setLength(size);
            // initialAllocation counts buffers, as on reload, not bytes.
            initSize = (int) (size / myBufSize);
        } else {
            // Counts whole buffers in the full length, header included: 8200 bytes with 4096-byte
            // buffers gives 2.
            initSize  = (int) myFile.length()/myBufSize;
        }
        // The first page begins right after the header.
        myFileOffset=8;
        myInitSize = initSize;
        myChannel = myFile.getChannel();
    }

    public long getCurrentSize() throws IOException {
        return myFile.length();
    }

    public String getName() {
        return myName;
    }

    public int getBufferSize() {
        return myBufSize;
    }

    public int getUsableBufferSize() {
        return myBufSize-16;
    }

    public boolean supportSwapOut() {
        return true;
    }

    public long unMapIdlePages() {
        return 0;
    }

    public void close() throws IOException {
        // Flushes channel content to storage, without metadata, before closing; the file itself is
        // closed either way.
        if (myChannel.isOpen()) {
            myChannel.force(false);
            myChannel.close();
        }
        myFile.close();
    }

    public fPage allocate(long handle) throws IOException {
        // Successive pages map at 8, 4104, 8200 and so on for 4096-byte buffers.
        MappedByteBuffer map = (MappedByteBuffer) allocate(myFileOffset, myBufSize);
        fMemoryPageFile page = new fMemoryPageFile(map, handle, this, myFileOffset);
        myFileOffset += myBufSize;
        return page;
    }

    public boolean reload() {
        return reload;
    }

    public int initialAllocation() {
        return myInitSize;
    }

    public long extend() throws IOException {
        long length = myBufSize;
        // Adds 500 buffers, e.g. 4096*500 = 2048000 bytes.
        long newLength = myFile.length() + (length * sFileExtensionSize);
        if (Constants.sDebug) {
            Constants.debugMsg("Extending " + myName + " to " + newLength + " Extended by " + sFileExtensionSize + " records");
        }
        myFile.setLength(newLength);
        return sFileExtensionSize;
    }

    public void trim(long pos) throws IOException {
        if (fEnvironment.isWindows()) {
            if (Constants.sDebug) {
                Constants.debugMsg("Trim not supported on Windows OS");
            }
            return;
        }
        // pos is a byte count taken off the running offset, e.g. 12296 minus 4096 gives 8200, and
        // the file is truncated to that point. On Windows nothing changes.
        myFileOffset -= pos;
        myFile.setLength(myFileOffset);
        myFile.seek(myFileOffset);
        if (Constants.sDebug) {
            Constants.debugMsg("Trimming " + myName + " to " + myFileOffset);
        }
    }

    public int allocated() {
        return allocationCount;
    }

    protected ByteBuffer allocate(long offset, int size) throws IOException {
        // Every mapping raises the count, including remaps from fMemoryPageFile.swapIn, and
        // release lowers it.
        allocationCount++;
        return fOffHeapAllocator.getAllocator().allocateMapped(myChannel, offset, size);
    }

    public void release(fPage page) throws IOException {
        allocationCount--;
        // Running the direct buffer's cleaner releases the mapping now instead of when the buffer
        // is garbage-collected.
        if (page.isMemoryMapped()) {
            fOffHeapAllocator.getAllocator().release(myBufSize);
            Cleaner cleaner = ((DirectBuffer) ((fMemoryPage) page).myMap).cleaner();
            if (cleaner != null) {
                cleaner.clean();
            }
        }
    }

    public void compact() throws IOException {
    }
}
