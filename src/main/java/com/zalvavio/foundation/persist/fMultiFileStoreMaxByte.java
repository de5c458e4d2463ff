/*
 * Stores events for a key range in one file laid out as a 24-byte header, then a memory-mapped
 * table of two longs per key, then appended event records. The header holds a version, an open or
 * write-closed state, and the start and end keys. On reopen the key range comes from the header,
 * not from the constructor arguments. add appends a record of update time, a flags int, the event
 * factory's protocol version and the serialized event, then points the key's slot at it. Once the
 * file passes the configured maximum size, the end key shrinks to the last stored key, the header
 * is marked write-closed and a smaller table is remapped, so later keys fall outside the range.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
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

public class fMultiFileStoreMaxByte extends fMultiFileStore
{
    /**
     * Header layout in bytes: version at 0, state at 4, start key at 8, end key at 16, and the
     * slot table from 24.
     */
    private static final int sStoreVersionOffset = 0;
    private static final int sStoreStateOffset = sStoreVersionOffset + 4; // get spindle state
    private static final int sStoreStartKeyOffset = sStoreStateOffset + 4; // start key in store
    private static final int sStoreEndKeyOffset = sStoreStartKeyOffset + 8; // end key in store
    private static final int sStoreSpindlesStartOffset = sStoreEndKeyOffset + 8; // The starting byte where the spindle actually starts.
    /**
     * 24 / 8 = 3, so slots start at long index 3 of the long view over the mapping from byte 0.
     */
    private static final int sSpindleStartLongOffset = sStoreSpindlesStartOffset / Long.BYTES; // Conversion to long offset for mapped long buffer put/get
    /**
     * State values stored at sStoreStateOffset; once sWriteClose is set, the lowered end key makes
     * add reject higher keys.
     */
    private static final int sWriteOpen = 2;
    private static final int sWriteClose = 4;

    /**
     * Set when the size limit trips or when a reopened header says write-closed; no method in this
     * class clears it.
     */
    private volatile boolean isWriteClosed = false;
    /**
     * When false, add skips the size-limit check entirely and the store is never write-closed by
     * size.
     */
    public volatile boolean enableStoreSizeLimit = true;
    /**
     * Each record's flags int starts from sEventMetaDataFlags; the sEventVersionFlag bit says a
     * factory version int follows.
     */
    private static final int sEventMetaDataFlags = 0;
    private static final int sEventVersionFlag = 1;

    /**
     * Protocol of the factory's release identifier, written into every record after the flags.
     */
    private final int eventFactoryVersion;

    /**
     * File position of the first record, where getAllIncludingPurged starts scanning.
     */
    private final long myRecordsStartOffset;

    public fMultiFileStoreMaxByte(long startKey, long endKey, String path, fBaseEventFactory fact, long ttl,
                                  fMultiFileStoreDeleteListener deleteListener, boolean enableAutoPurge,
                                  fEventCacheFactory.CACHE_TYPE cacheType) throws IOException
    {

        super(startKey, endKey, path, fact, ttl, deleteListener, enableAutoPurge, cacheType);

        File file = new File(path);
        myFile = fFile.openRandomAccessFile(file, "rw");
        myFileOut = fFile.openFileOutputStream(file, true);

        myFileStreamOut = new fEventOutputStream(new BufferedOutputStream(myFileOut,fPersistentConstants.getBufferSize()), fact,false);

        myBufferedReader = new BufferedRandomAccessFileReader(myFile, fPersistentConstants.getBufferSize());
        myInputStream = fStreamFactory.createInputStream(myBufferedReader, myFactory, false);
        myInputStream.setMaxBufferSize(-1);
        eventFactoryVersion = fact.getReleaseIdentifier().getReleaseIdentifier().getProtocol();
        // Now setup the spindles and the in memory list for non-persistent
        // events. After this, spindle index translations
        // can be done with getTTL(x) / getFileOffset(x)

        if (!isReload())
        {
            // New store: the range comes from the arguments, so keys 0..99 give 100 slots, a
            // 1600-byte table, and records starting at 24 + 1600 = 1624.
            this.myStartKey = startKey;
            this.myEndKey = endKey;
            this.spindleSize = (int) (myEndKey - myStartKey + 1);
            this.myInMemoryEvents = new SynchronizedSkipList<>(this.spindleSize / 10);
            this.myBitSet = new BitSet(this.spindleSize);
            myRecordsStartOffset = sStoreSpindlesStartOffset + (spindleSize * 16L);

            // The file is sized to header plus table before mapping; the append stream opened
            // above then writes records after it.
            myFile.setLength(sStoreSpindlesStartOffset + (spindleSize * 16));
            myMap = new fMemoryMappedBuffer(this.myFileName, myFile, 0, sStoreSpindlesStartOffset + (spindleSize * 16));
            myMappedBuffer = myMap.asLongBuffer();

            // Header written into the mapping: current version, open state, then the key range.
            myMap.putInt(sStoreVersionOffset, sVersion);
            myMap.putInt(sStoreStateOffset, sWriteOpen);
            myMap.putLong(sStoreStartKeyOffset, this.myStartKey);
            myMap.putLong(sStoreEndKeyOffset, this.myEndKey);

            for (int i = (0); i < this.spindleSize; i++)
            {
                addEntry(i, 0L, 0L);
            }
            myMap.flush();
        }
        else
        {
            // Reopened store: the header at byte 0 supplies the key range, so an end key shrunk in
            // an earlier run takes effect again.
            MultiFileStoreHeader multiFileStoreHeader = new MultiFileStoreHeader();
            myBufferedReader.seek(0);
            multiFileStoreHeader.readExternal(myInputStream);
            this.myStartKey = multiFileStoreHeader.startKey;
            this.myEndKey = multiFileStoreHeader.endKey;
            this.spindleSize = (int) (this.myEndKey - this.myStartKey + 1);
            this.myInMemoryEvents = new SynchronizedSkipList<>(this.spindleSize / 10);
            this.myBitSet = new BitSet(this.spindleSize);

            if(multiFileStoreHeader.status == sWriteClose)
            {
                isWriteClosed = true;
            }
            // Records begin after the table of the full key range given at creation. A write-closed
            // header holds the shrunk end key, so the range given to this constructor is used.
            myRecordsStartOffset = sStoreSpindlesStartOffset
                    + ((isWriteClosed ? endKey - startKey + 1 : spindleSize) * 16L);
            // Maps only the header and the table for the header's range; after a shrink this is
            // shorter than the table still on disk.
            myMap = new fMemoryMappedBuffer(this.myFileName, myFile, 0, sStoreSpindlesStartOffset + (spindleSize * 16));
            myMappedBuffer = myMap.asLongBuffer();


            // Count, live bits and store TTL are rebuilt from the table. -1 offsets come from
            // in-memory events of the earlier run that the new empty list does not hold, so those
            // slots are reset to empty.
            for (int indx = 0; indx < this.spindleSize; indx++)
            {
                long fileOffset = getFileOffset(indx);
                if (fileOffset > 0)
                {
                    this.myEventCount++;
                    this.myBitSet.set(indx);
                    updateStoreTTL(getTTL(indx));
                }
                else
                {
                    if (fileOffset < 0)
                    {
                        addEntry(indx, 0L, 0L);
                    }
                }
            }
        }
        // End of file, which is the offset the next appended record gets.
        myFileLength = new AtomicLong(myFile.length());
    }

    /**
     * Any file longer than the 24-byte header counts as an existing store; an empty or header-only
     * file is set up as new.
     */
    private boolean isReload() throws IOException
    {
        // check if we are setting up for an existing store or creating one
        //noinspection RedundantIfStatement
        if(myFile.length() > sStoreSpindlesStartOffset)
        {
            return true;
        }
        return false;
    }

    @Override
    public void add(fBaseEvent event, long timeToLive, long updateTime) throws IOException
    {
        // The key is range-checked before being narrowed to an int index. The check uses the
        // current end key, which is lowered once the store is write-closed.
        if ((event.getKey() < myStartKey) || (event.getKey() > myEndKey))
        {
            throw new IOException("Event Key outside range to add event to store, " + "key=" + event.getKey()
                    + ", myStartKey=" + myStartKey + ", myEndKey=" + myEndKey);
        }
        final int indx = (int) (event.getKey() - myStartKey);
        this.myBitSet.set(indx);

        // A non-positive timeToLive falls back to the TTL evaluated from the event.
        long ttl = (timeToLive > 0) ? timeToLive : evaluateTTL(event);
        // Non-persistent events, unless the store is disk-only, go to the in-memory list with
        // offset -1; a failed list insert is only logged.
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
        }
        else
        {
            // The current end of file is where this record will begin.
            addEntry(indx, myFileLength.get(), ttl);

            try
            {
                final long pre = myFileStreamOut.getByteCount();
                myFileStreamOut.writeLong((updateTime > 0) ? updateTime : fTimer.currentTimeMillis());
                int storeFlags = sEventMetaDataFlags;
                // Flags become 0 | 1 = 1, announcing the version int written next.
                storeFlags |= sEventVersionFlag;
                myFileStreamOut.writeInt(storeFlags);
                myFileStreamOut.writeInt(eventFactoryVersion);
                myFileStreamOut.writeEvent(event);
                myFileStreamOut.flush();
                final long snd = myFileStreamOut.getByteCount();
                // The record size is the byte-count difference: 8 + 4 + 4 plus, say, a 100-byte
                // event advances the end of file by 116.
                final long delta = (snd - pre);
                myFileLength.addAndGet(delta);
                myCache.put(event);

                if(enableStoreSizeLimit)
                {
                    // The limit is checked after the write, so the record that crosses it is kept
                    // and the store closes behind it. If the store is already write-closed, the
                    // event has still been written and only an error is logged.
                    if (!isWriteClosed && myFileLength.get() > fPersistentConstants.getMaxStoreMemFileSize())
                    {
                        long startSize = System.currentTimeMillis();
                        // The end key becomes the last stored key; keys 0..999 with last key 499
                        // give spindleSize 500.
                        this.myEndKey = getLastEID();
                        // The spindle size shrinks together with the end key; records still
                        // begin after the original table.
                        this.spindleSize = (int) (myEndKey - myStartKey) + 1;
                        isWriteClosed = true;
                        // State and new end key are written into the header through the old
                        // mapping before it is closed.
                        myMap.putInt(sStoreStateOffset, sWriteClose);
                        myMap.putLong(sStoreEndKeyOffset, this.myEndKey);
                        myMap.close();
                        // In that example the new mapping covers 24 + 500 * 16 = 8024 bytes, while
                        // records still start after the original 16000-byte table, at 16024.
                        myMap = new fMemoryMappedBuffer(this.myFileName, myFile, 0, sStoreSpindlesStartOffset + (spindleSize * 16));
                        myMappedBuffer = myMap.asLongBuffer();
                        if (fConstants.logger.isInfoEnabled())
                        {
                            fConstants.logger.info("Spindle reached file limit, FileName=" + this.myFileName + ", startKey=" + this.myStartKey + ", endKey=" + this.myEndKey + ", EventKey=" + event.getKey() + ", fileSize=" + myFileLength.get() + ", maxFileLimit=" + fPersistentConstants.getMaxStoreMemFileSize() + ", timeTaken " + (System.currentTimeMillis() - startSize));
                        }
                    }
                    else if (isWriteClosed)
                    {
                        // Attempting to write to a closed store
                        fConstants.logger.error("Write closed already, due to file reached it limit , FileName=" + this.myFileName + ", EventKey=" + event.getKey() + ", fileSize=" + myFile.length() + ", maxFileLimit=" + fPersistentConstants.getMaxStoreMemFileSize() + ", myStartKey=" + this.myStartKey + ", myEndKey=" + this.myEndKey);
                    }
                }
            }
            catch (IOException e)
            {
                // On a failed write the key's bit and slot are cleared so it reads as empty, and
                // the count and store TTL below are skipped.
                this.myBitSet.clear(indx);
                addEntry(indx, 0L, 0L);
                throw new IOException("Multi file store with file name: " + myFileName +
                        " ,is resetting file headers due to underlying exception, key:" + event.getKey(), e);
            }
        }
        updateStoreTTL(ttl);
        this.myEventCount++;
    }

    @Override
    protected fBaseEvent loadEvent(long offset) throws IOException
    {
        // Reads the flags after skipping sEventFileOffSet bytes of the record. The version int is
        // skipped only when its flag bit is set, so records written without it still load.
        myBufferedReader.seek(offset + sEventFileOffSet);
        int eventMetaDataFlags = myInputStream.readInt();
        if ((eventMetaDataFlags & sEventVersionFlag) == sEventVersionFlag)
        {
            myInputStream.readInt();
        }
        // A null from the factory is returned without reading the body or caching.
        fBaseEvent event  = myFactory.getEvent(myInputStream.readInt());
        if(event != null)
        {
            event.readExternal(myInputStream);
            myCache.put(event);
        }
        return event;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal when the current key ranges match, so a write-closed store no longer equals one
        // covering its original range.
        if(obj instanceof fMultiFileStoreMaxByte)
        {
            fMultiFileStoreMaxByte other = (fMultiFileStoreMaxByte) obj;

            return (other.myStartKey == this.myStartKey) && (other.myEndKey == this.myEndKey);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "fMultiFileStoreMaxByte{" +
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
                ", isWriteClosed=" + isWriteClosed +
                ", enableStoreSizeLimit=" + enableStoreSizeLimit +
                '}';
    }

    /**
     * Scans from the first record to end of file, skipping each record's time, flags and optional
     * version, and appends every event, purged or not, to result. mask gets the absolute key only
     * for events whose slot is still live. The return value counts anything result already held,
     * and EOFException ends the loop.
     */
    @Override
    public int getAllIncludingPurged(ArrayList<fBaseEvent> result, BitSet mask) throws IOException
    {
        boolean eof = false;
        myBufferedReader.seek(myRecordsStartOffset);
        while(!eof)
        {
            try
            {
                // skip the stored update time
                myInputStream.readLong();
                int eventMetaDataFlags = myInputStream.readInt();
                if ((eventMetaDataFlags & sEventVersionFlag) == sEventVersionFlag)
                {
                    myInputStream.readInt();
                }
                fBaseEvent event = myFactory.getEvent(myInputStream.readInt());

                if (event != null)
                {
                    event.readExternal(myInputStream);
                    result.add(event);
                    if(this.myBitSet.get((int) (event.getKey() - this.myStartKey)))
                    {
                        mask.set((int) event.getKey());
                    }
                }
            }
            catch (EOFException e)
            {
                eof = true;
            }
        }
        return result.size();
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Slot indx is at long 3 + 2*indx: indx 2 reads long 7, bytes 56 to 63, which is 24 + 32 past
     * the file start.
     */
    @Override
    public long getFileOffset(int indx)
    {
        return this.myMappedBuffer.get(sSpindleStartLongOffset + (indx << 1));
    }

    @Override
    public long getTTL(int indx)
    {
        return this.myMappedBuffer.get(sSpindleStartLongOffset + (indx << 1) + 1);
    }

    @Override
    public void addEntry(int indx, long offset, long storeTTL)
    {
        this.myMappedBuffer.put(sSpindleStartLongOffset + (indx << 1), offset);
        this.myMappedBuffer.put(sSpindleStartLongOffset + (indx << 1) + 1, storeTTL);
    }

    /**
     * Decrements the count unconditionally, so it must only be called for a slot that holds an
     * event.
     */
    @Override
    public void clearEntry(int indx)
    {
        this.myMappedBuffer.put(sSpindleStartLongOffset + (indx << 1), 0L);
        this.myMappedBuffer.put(sSpindleStartLongOffset + (indx << 1) + 1, 0L);
        this.myEventCount--;
        this.myBitSet.clear(indx);
    }

    /**
     * Reads or writes the 24-byte header in the same order as the offset constants: version,
     * status, start key, end key.
     */
    static class MultiFileStoreHeader implements fExternalable
    {
        int version;
        int status;
        long startKey;
        long endKey;
        @Override
        public void writeExternal(fEventOutputStream stream) throws IOException
        {
            stream.writeInt(version);
            stream.writeInt(status);
            stream.writeLong(startKey);
            stream.writeLong(endKey);
        }

        @Override
        public void readExternal(fEventInputStream stream) throws IOException
        {
            version = stream.readInt();
            status = stream.readInt();
            startKey = stream.readLong();
            endKey = stream.readLong();
        }
    }

}
