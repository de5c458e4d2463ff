/*
 * Hands out fixed-size pages as regions of one RandomAccessFile, placed after an 8-byte header
 * that holds a float version and an int page size. The constructor treats a file of at least
 * header length as a reload: it reads the stored page size back, rewrites the header, and counts
 * the whole pages already present. Each allocate call takes the next id from a counter that starts
 * at 0 and maps it to offset id*pageSize+8. extend grows the file by ten pages, and close closes
 * the file only when this allocator opened it from a path.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class allocates fFilePage objects.  The pages are regions of a single
 * RandomAccessFile opened for read/write.
 * 
 * The object also has the ability to reload a previously written file; the
 * page size is read back from the file header and the number of existing
 * pages is derived from the file length.
 */

public class fFilePageAllocator implements fMemoryAllocator {
    private static final float sVersion = 1.0f;
    private final RandomAccessFile myFile;
    private final static int sHeaderSize = 8;
    private final int myPageSize;
    private boolean isFileOwned;
    private long myUniqueId;
    private boolean reload;
    private int myInitSize;

    /**
     * The flag is set after delegating because the other constructor always resets it to false.
     */
    public fFilePageAllocator(String path, int pageSize) throws IOException {
        this(new RandomAccessFile(path, "rw"), pageSize);
        isFileOwned = true;
    }

    public fFilePageAllocator(RandomAccessFile file, int pageSize) throws IOException {
        myFile = file;
        myUniqueId = 0;
        isFileOwned = false;

        // The header is read from the current file pointer, which for a file just opened from a
        // path is 0.
        if (myFile.length() >= sHeaderSize) {
            reload = true;
        }

        int size = pageSize;
        if (reload) {
            float version = myFile.readFloat();
            // A version mismatch is only logged; the stored page size is still used.
            if (version!=sVersion) {
                fConstants.logger.info("File Page Allocator detected version change");
            }
            size = myFile.readInt();
            // A stored zero falls back to the requested size, which also keeps the page-count
            // division below from dividing by zero.
            if (size==0) {
                size = pageSize;
            }
        }

        myPageSize=size;
        // The header is rewritten on every construction, so a new file gets one and a reloaded
        // file keeps its stored page size.
        myFile.seek(0);
        myFile.writeFloat(sVersion);
        myFile.writeInt(myPageSize);

        //Move past the header
        myFile.seek(sHeaderSize);
        int initSize = 0;
        if (reload) {
            // Integer division drops a partial page: with a length of 8+3*4096+100 and 4096-byte
            // pages this gives 3.
            initSize = (int) ((myFile.length()-sHeaderSize)/myPageSize);
        }
        myInitSize = initSize;
    }

    public fPage allocate(long handle) throws IOException {
        // Post-increment makes the first page id 0 at offset 8; with 4096-byte pages, id 3 lands
        // at 3*4096+8 = 12296.
        long uid = myUniqueId++;
        if (Constants.sDebug) {
            Constants.debugMsg("Creating file map at offset " + (uid*myPageSize+sHeaderSize) + " of size " + myPageSize + " UniqueId:" + uid);
        }
        return new fFilePage(myFile, uid*myPageSize+sHeaderSize, myPageSize, uid);
    }

    public String getName() {
        return "FileMapping";
    }

    public long extend() throws IOException {
        long length = myFile.length();
        // Grows by ten pages, e.g. 40960 bytes for 4096-byte pages, and returns that page count.
        long newLength = length + (myPageSize * 10 );
        myFile.setLength(newLength);
        if (Constants.sDebug) {
            Constants.log("Extending file from "+length+" to "+newLength);
        }
        return 10;
    }

    public int getBufferSize() {
        return myPageSize;
    }

    public boolean supportSwapOut() {
        return false;
    }

    public void close() throws IOException {
        if (isFileOwned) {
            myFile.close();
        }
    }

    public boolean reload() {
        return reload;
    }

    public int bufferSize() {
        return myPageSize;
    }

    public int initialAllocation() {
        return myInitSize;
    }

    /**
     * Only clears the page; the id counter is not lowered, so allocated() counts every page ever
     * handed out.
     */
    public void release(fPage page) throws IOException {
        page.clear();
    }

    public long unMapIdlePages() {
        return 0;
    }

    public void compact() throws IOException {
    }

    public void trim(long pos) {
    }

    public int allocated() {
        return (int)myUniqueId;
    }

    public int getUsableBufferSize() {
        return myPageSize-16;
    }
}
