/*
 * Stores a fixed, contiguous range of event keys in one file. The file starts with a memory-mapped
 * table of two longs per key, and appended event records follow it. A key's table slot is found by
 * subtracting the start key. Offset 0 marks an empty slot, -1 marks an event kept only in memory,
 * and a positive value is the file position of its record. add appends a record of an update-time
 * long and the serialized event, then points the slot at it. loadEvent and getAllIncludingPurged
 * read records back through a buffered reader on the same random access file, and the bit set,
 * rebuilt from the table on reopen, marks which keys hold an event.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileReliableEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

public class fMultiFileStoreFixedSpindle extends fMultiFileStore
{

    fMultiFileStoreFixedSpindle(long startKey, long endKey, String path, fBaseEventFactory fact, long ttl,
                                fMultiFileStoreDeleteListener deleteListener, boolean enableAutoPurge, fEventCacheFactory.CACHE_TYPE cacheType) throws IOException
    {
        super(startKey, endKey, path, fact, ttl, deleteListener, enableAutoPurge, cacheType);
        // Initial capacity is a tenth of the key range, and the cast applies to the range before
        // the division: keys 1000..1999 give 1000 / 10 = 100.
        this.myInMemoryEvents = new SynchronizedSkipList<>
                ((int) (endKey - startKey + 1) / 10);
        this.myBitSet = new BitSet((int) (endKey - startKey + 1));

        File f = new File(path);
        myFile = fFile.openRandomAccessFile(f, "rw");
        this.spindleSize = (int) (endKey - startKey + 1);
        // Must run before the table is mapped, because on a new or short file it first extends the
        // file to spindleSize * 16 bytes.
        boolean reload = isReload(this.spindleSize);
        // each spindle entry holds two longs: file offset and TTL
        myMap = new fMemoryMappedBuffer(this.myFileName, myFile, this.spindleSize * 16);
        myMappedBuffer = myMap.asLongBuffer();

        if (!reload)
        {
            // New store: every slot starts empty with offset 0 and TTL 0.
            for (int i = (0); i < this.spindleSize; i++)
            {
                addEntry(i, 0L, 0L);
            }
        } else
        {
            // Reopened store: the event count, live-key bits and store TTL are rebuilt from the
            // persisted table.
            for (int indx = 0; indx < this.spindleSize; indx++)
            {
                long fileOffset = getFileOffset(indx);
                long ttlFrmSpindle = getTTL(indx);
                if (fileOffset > 0)
                {
                    this.myEventCount++;
                    this.myBitSet.set(indx);
                    updateStoreTTL(ttlFrmSpindle);
                } else
                {
                    // A -1 offset marks an in-memory-only event from the earlier run; the
                    // in-memory list starts empty here, so the slot is reset to empty rather than
                    // counted.
                    if (fileOffset < 0)
                    {
                        addEntry(indx, 0L, 0L);
                    }
                }
            }
        }
        myMap.flush();

        // Opened in append mode, so each record written by add lands at the current end of file,
        // after the table.
        myFileOut = fFile.openFileOutputStream(f, true);
        myFileStreamOut = new fEventOutputStream(new BufferedOutputStream(myFileOut, fPersistentConstants.getBufferSize()),
                fact, false);
        myBufferedReader = new BufferedRandomAccessFileReader(myFile,fPersistentConstants.getBufferSize());
        myInputStream = fStreamFactory.createInputStream(myBufferedReader, myFactory, false);
        myInputStream.setMaxBufferSize(-1);

        // Tracks the end of file, which is the offset the next appended record gets; for 1000 keys
        // on a new file it starts at 16000.
        myFileLength = new AtomicLong(myFile.length());

    }

    /**
     * Returns false when the file is shorter than count slots of 16 bytes, after extending it to
     * that size; a file at least that long is treated as an existing store. count is multiplied as
     * a long, so the size cannot overflow int.
     */
    private boolean isReload(int count) throws IOException
    {
        boolean reload = true;
        if (this.myFile.length() < (count * 16L))
        {
            this.myFile.setLength(count * 16L);
            reload = false;
        }
        return reload;
    }

    @Override
    public void add(fBaseEvent event, long timeToLive, long updateTime) throws IOException
    {
        // The index is derived before the check: a key below myStartKey gives a negative index,
        // and a key above myEndKey is caught by comparing the key itself.
        final int indx = (int) (event.getKey() - myStartKey);
        if ((indx < 0) || (event.getKey() > myEndKey))
        {
            throw new IOException("Event Key outside range to add event to store," + "key=" + event.getKey() + " myStartKey=" + myStartKey + " myEndKey="
                    + myEndKey);
        }

        this.myBitSet.set(indx);

        // A non-positive timeToLive falls back to the TTL evaluated from the event.
        final long ttl = (timeToLive > 0) ? timeToLive : evaluateTTL(event);
        // Non-persistent events, unless the store is disk-only, go to the in-memory list and are
        // recorded with offset -1; a failure to add the holder is only logged.
        if ((event.isPersistant() == false) && (myDiskOnly == false))
        {
            try
            {
                this.myInMemoryEvents.add(new fMultiFileReliableEventHolder(event));
            } catch (Exception e)
            {
                //Not persistent no TTL hence will not be removed
                fConstants.logger.warn(e);
            }
            addEntry(indx, -1L, ttl);
        } else
        {
            // The slot is pointed at the current end of file before writing, since the record
            // starts exactly there.
            addEntry(indx, myFileLength.get(), ttl);
            try
            {
                final long pre = myFileStreamOut.getByteCount();
                myFileStreamOut.writeLong((updateTime > 0) ? updateTime : fTimer.currentTimeMillis());
                myFileStreamOut.writeEvent(event);
                final long snd = myFileStreamOut.getByteCount();
                // The byte-count difference across both writes is the record size: 8 bytes of time
                // plus, say, a 120-byte event advances myFileLength by 128.
                final long delta = (snd - pre);
                myFileLength.addAndGet(delta);
                myFileStreamOut.flush();
                myCache.put(event);
            } catch (IOException e)
            {
                // On a failed write the slot is zeroed so the table does not point at the partial
                // record, and the count and store TTL below are not updated.
                addEntry(indx, 0L, 0L);
                throw new IOException("Multi file store with file name: " + myFileName +
                        " ,is resetting file headers due to underlying exception, key:" + event.getKey(), e);
            }
        }
        updateStoreTTL(ttl);
        this.myEventCount++;

    }

    /**
     * Seeks sEventFileOffSet bytes past the record start, then reads the event type id; the
     * factory creates the event, which reads its own fields. A null from the factory is returned
     * as is, without caching.
     */
    @Override
    protected fBaseEvent loadEvent(long offset) throws IOException
    {
        myBufferedReader.seek(offset + sEventFileOffSet);
        fBaseEvent event = myFactory.getEvent(myInputStream.readInt());
        if (event != null)
        {
            event.readExternal(myInputStream);
            myCache.put(event);
        }
        return event;
    }


    /**
     * Scans every record from the end of the table to end of file, whether or not its slot was
     * cleared since, and appends each event to result. mask gets the event's absolute key, not its
     * slot index, and only while the slot is live. The return value counts anything result held
     * before the call.
     */
    @Override
    public int getAllIncludingPurged(ArrayList<fBaseEvent> result, BitSet mask) throws IOException
    {
        myBufferedReader.seek(this.spindleSize * 16L);
        boolean eof = false;
        while (eof == false)
        {
            try
            {
                // skip the stored update time
                myInputStream.readLong();
                fBaseEvent event = myFactory.getEvent(myInputStream.readInt());

                if (event != null)
                {
                    event.readExternal(myInputStream);
                    result.add(event);
                    if (this.myBitSet.get((int) (event.getKey() - this.myStartKey)))
                    {
                        mask.set((int) event.getKey());
                    }
                }
            } catch (EOFException e)
            {
                eof = true;
            }
        }

        return result.size();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal when the key ranges match; the file and contents are not compared.
        if (obj instanceof fMultiFileStoreFixedSpindle)
        {
            fMultiFileStoreFixedSpindle other = (fMultiFileStoreFixedSpindle) obj;

            return (other.myStartKey == this.myStartKey) && (other.myEndKey == this.myEndKey);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public String toString()
    {
        return "fMultiFileStoreFixedSpindle{" +
                "myStartKey=" + myStartKey +
                ", myEndKey=" + myEndKey +
                ", myTTL=" + myTTL +
                ", myFileLength=" + myFileLength.get() +
                ", myFileName='" + myFileName +
                ", spindleSize=" + spindleSize +
                ", myEventCount=" + myEventCount +
                ", myEarliestTTL=" + myEarliestTTL +
                ", isClosed=" + isClosed +
                ", myEnableAutoPurge=" + myEnableAutoPurge +
                '}';
    }

    /**
     * Slot indx uses longs 2*indx and 2*indx+1 of the mapped buffer, so indx 3 uses longs 6 and 7.
     */
    @Override
    public long getFileOffset(int indx)
    {
        return this.myMappedBuffer.get(indx << 1);
    }

    @Override
    public long getTTL(int indx)
    {
        return this.myMappedBuffer.get((indx << 1) + 1);
    }

    @Override
    public void addEntry(int indx, long offset, long storeTTL)
    {
        this.myMappedBuffer.put(indx << 1, offset);
        this.myMappedBuffer.put((indx << 1) + 1, storeTTL);
    }

    /**
     * Decrements the count unconditionally, so it must only be called for a slot that holds an
     * event.
     */
    @Override
    public void clearEntry(int indx)
    {
        this.myMappedBuffer.put(indx << 1, 0L);
        this.myMappedBuffer.put((indx << 1) + 1, 0L);
        this.myEventCount--;
        this.myBitSet.clear(indx);
    }
}
