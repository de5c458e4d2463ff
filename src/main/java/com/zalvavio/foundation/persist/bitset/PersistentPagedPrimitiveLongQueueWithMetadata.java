/*
 * Keeps a set of long values as fixed-size bitmap pages, each with one fixed-size metadata record
 * per possible value, in a single random-access file that is reloaded on construction. The file
 * starts with a 12-byte header holding the version float, the bits per page and the metadata
 * record size. Pages follow, each laid out as an 8-byte first value (-1 when free), the
 * memory-mapped bitmap, then bitsPerBlock metadata records. Pages in use sit in the parent's
 * mappedBitSets list, ordered with sComparator, and free pages sit in unUsedMappedBitSets. One
 * emptied page is held in cachedBitSet so findBitSet can revive it before it is recycled, and
 * metadata always goes through baseFile's shared file pointer, so every access seeks first.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMappedMemoryManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PersistentPagedPrimitiveLongQueueWithMetadata is a persistent implementation
 * of PrimitiveLongQueue that stores meta data with each value.
 * 
 */
public class PersistentPagedPrimitiveLongQueueWithMetadata<T extends MetaData<T>> extends PagedPrimitiveLongQueue
        implements PrimitiveLongQueueWithMetaData<T> {

    /**
     * Set by the first close(), so any later close() returns before releasing anything a second
     * time.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Version, blockSize, metaDataSize
     */
    private static final int S_HEADER_SIZE = Integer.BYTES + Float.BYTES + Integer.BYTES;
    /**
     * Written as the first header field; on reload a mismatch only calls the empty versionUpdate()
     * and loading continues.
     */
    private static final float S_VERSION = 1.0f;

    /**
     * Start offset
     */
    private static final int S_BITSET_OVERHEAD = Long.BYTES;
    /**
     * Prototype record: its size() fixes the per-value metadata width in the file, and instance()
     * yields fresh records for getMetaData.
     */
    private final MetaData<T> metaData;
    private final String filename;
    /**
     * One page bitmap long (bitsPerBlock / 8 bytes); its length is the bitmap width in every
     * offset calculation, and its zeroed contents seed appended pages.
     */
    private final byte[] tempBuffer;
    /**
     * Reassigned only when a corrupted file is renamed away during construction.
     */
    private RandomAccessFile baseFile;

    // Cache only those blocks which get regularly updated.
    private volatile MappedBitSet cachedBitSet = null;

    /**
     * Creates a Persistent PrimitiveLongQueue instance, which reloads any previous file.
     * 
     * @param filename
     * @param bitsPerBlock
     * @param metaData
     * @throws IOException
     */
    public PersistentPagedPrimitiveLongQueueWithMetadata(final String filename, int bitsPerBlock,
            final MetaData<T> metaData) throws IOException {
        super(bitsPerBlock);

        this.filename = filename;
        this.metaData = metaData;

        File f = new File(filename);
        boolean exists = f.exists();

        // Opening in "rw" mode creates an empty file when none existed, which is why existence is
        // checked before this line.
        baseFile = new RandomAccessFile(filename, "rw");

        if (exists) {
            // Header fields are read in the order initialiseStore writes them: float version, int
            // bits per page, int metadata size.
            baseFile.seek(0);
            final float version = baseFile.readFloat();
            if (version != S_VERSION) {
                versionUpdate();
            }

            int bs = baseFile.readInt();
            final int configuredBlockSize = bitsPerBlock;
            // The stored page size wins over the requested one, because every page offset in an
            // existing file depends on it.
            if (bs != bitsPerBlock) {
                // Use the block size stored in the file.
                Constants.log("Configuration does not match, configured:" + bs + ", while requested:" + bitsPerBlock
                        + ": Falling back to the original configured settings");
                bitsPerBlock = bs;
            }

            int metaSize = baseFile.readInt();
            // A different metadata width means stored records cannot be read, so the requested
            // page size is restored and the store is rebuilt.
            if (metaSize != metaData.size()) {
                // A file of exactly 12 bytes has a header but no pages, so only the header needs
                // rewriting; exists stays true and reload() later finds no pages.
                boolean headerOnly = f.length() == S_HEADER_SIZE;
                bitsPerBlock = configuredBlockSize;

                if (headerOnly) {
                    Constants.log("Header reload for " + filename
                            + " seems to indicate a corrupted header, attempting to reset header");
                    Constants.log("Current Bit Size from header = " + configuredBlockSize + " reloaded from header = "
                            + bs);
                    Constants.log("Current Metadata size = " + metaData.size() + " reloaded from header = " + metaSize);
                    initialiseStore();
                } else {
                    // With pages present, the data is kept aside as <filename>_corrupted,
                    // replacing any earlier copy, and a fresh empty file is opened in its place.
                    Constants.log("Header reload for " + filename
                            + " seems to indicate a corrupted header, renaming file to " + filename + "_corrupted");
                    File corruptedFile = new File(filename + "_corrupted");
                    if (corruptedFile.exists()) {
                        Constants.log("Rename file " + filename + "_corrupted, already exists, removing old version");
                        fFile.delete(corruptedFile);
                    }
                    baseFile.close();
                    fFile.rename(f, corruptedFile);
                    // Clearing exists makes the end of the constructor write a new header instead
                    // of reloading.
                    exists = false;
                    baseFile = new RandomAccessFile(filename, "rw");
                }
            }
        }

        this.bitsPerBlock = bitsPerBlock;
        // For example, 1024 bits per page give a 128-byte bitmap; a size that is not a multiple of
        // 8 is truncated by the integer division.
        this.bufferSize = bitsPerBlock / Byte.SIZE;
        tempBuffer = new byte[bufferSize];

        if (exists) {
            reload();
        } else {
            initialiseStore();
        }
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue#close()
     */
    @Override
    public void close() throws IOException {
        if (isClosed.getAndSet(true) == true) {
            return;
        }

        // The cached empty page is marked free on disk while baseFile is still open; the file is
        // only closed below.
        resetCache();

        super.close();

        baseFile.close();
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue#delete()
     */
    @Override
    public void delete() throws IOException {
        // Closing first releases the file handle before the file is removed; a failed removal is
        // only logged.
        close();

        File file = new File(filename);
        if (file.exists()) {
            if (!file.delete()) {
                Constants.log(fLogLevel.ERROR, "Unable to delete file " + filename);
            }
        }

        super.delete();
    }

    /**
     * Keeps the empty BitSet cached and recycles the previously cached one.
     * 
     * @param bitSet
     */
    @Override
    protected void emptyBitSet(MappedBitSet bitSet) {
        // Receives a page that has just become empty; only one such page is held, so the first one
        // is simply kept.
        if (cachedBitSet == null) {
            cachedBitSet = bitSet;
            return;
        }

        // The page cached earlier is marked free in the file and in memory, then pooled for reuse
        // by create().
        MappedBitSet emptyBitSet = cachedBitSet;
        resetBitSetFile(emptyBitSet);

        emptyBitSet.setStartOffset(-1L);
        unUsedMappedBitSets.offer(emptyBitSet);
        cachedBitSet = bitSet;
    }

    /**
     * Reset a bitSet so that it will not get reloaded again.
     * 
     * @param bitSet
     */
    private void resetBitSetFile(final MappedBitSet bitSet) {
        try {
            // getFileOffset() points at the bitmap, and the page's first value sits in the 8 bytes
            // before it; writing -1 there makes reload() pool the page. Failures raise an Error
            // rather than an IOException.
            baseFile.seek(bitSet.getFileOffset() - Long.BYTES);
            baseFile.writeLong(-1L);
        } catch (IOException e) {
            Constants.log(fLogLevel.FATAL, e);
            throw new Error("Persistent BitSet: Unable to seek the file at offset " + bitSet.getFileOffset(), e);
        }
    }

    /**
     * When previous is true, first checks whether the value falls in the cached empty page and, if
     * so, moves that page back into mappedBitSets; a cached page that does not match is freed. All
     * other lookups go to the parent.
     */
    @Override
    protected MappedBitSet findBitSet(final long value, final boolean previous) {
        // Evaluate all previous to remove objects when done.
        if (previous && cachedBitSet != null) {
            long startOffset = cachedBitSet.getStartOffset();
            long endOffset = startOffset + cachedBitSet.size();

            // Example: a cached page starting at 2048 with size() 1024 covers 2048 to 3071, so
            // 2500 revives it while 3072 frees it.
            if (startOffset <= value && value < endOffset) {
                // This is the bitSet we are looking for,
                // copy and forget.
                MappedBitSet previousCache = cachedBitSet;
                // Clearing the cache first means a later emptyBitSet() holds the next empty page
                // without recycling this one.
                cachedBitSet = null;
                boolean resort = false;

                // Appending keeps the list ordered only when the current last page starts lower;
                // otherwise a full sort restores the order reload() also establishes.
                if (mappedBitSets.size() > 0) {
                    resort = mappedBitSets.get(mappedBitSets.size() - 1).getStartOffset() > previousCache
                            .getStartOffset();
                }
                mappedBitSets.add(previousCache);

                if (resort) {
                    mappedBitSets.sort(sComparator);
                }

                return previousCache;

            } else {
                // This was an old cache, remove.
                resetCache();
            }
        }

        return super.findBitSet(value, previous);
    }

    /**
     * Frees the cached empty page, if any: its first value becomes -1 in the file and in memory,
     * and it joins the free pool.
     */
    private void resetCache() {
        if (cachedBitSet != null) {
            resetBitSetFile(cachedBitSet);
            cachedBitSet.setStartOffset(-1L);
            unUsedMappedBitSets.offer(cachedBitSet);
            cachedBitSet = null;
        }
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue#clear()
     */
    @Override
    public void clear() {
        // Return last bitSet
        if (cachedBitSet != null) {

            resetCache();
        }

        // Release the unused
        while (!unUsedMappedBitSets.isEmpty()) {
            // Free pages, including the one just returned from the cache, are unmapped and dropped
            // from the pool; their file areas remain and come back as free pages on the next
            // reload.
            releaseBuffer(unUsedMappedBitSets.poll());
        }

        // Reset and release the used
        while (!mappedBitSets.isEmpty()) {
            // Used pages are cleared in memory, marked free in the file and unmapped, so the file
            // keeps its length but holds no values; with both lists empty, create() appends new
            // pages afterwards.
            MappedBitSet mappedBitSet = mappedBitSets.remove(0);
            mappedBitSet.reset();
            resetBitSetFile(mappedBitSet);
            releaseBuffer(mappedBitSet);
        }
        bitCount = 0;
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#getMetaData(long)
     */
    @Override
    public T getMetaData(final long position) {
        try {
            // Only a value inside an already mapped page has a record; otherwise null is returned
            // without touching the file.
            MappedBitSet bitSet = findBitSet(position, false);
            if (bitSet == null) {
                return null;
            }
            MetaData<T> getMe = metaData.instance();
            getMe.load(baseFile, calculatePosition(position, bitSet.getFileOffset(), bitSet.getStartOffset()));
            return (T) getMe;
        } catch (final IOException e) {
            // I/O failures go to the application's file-failure handler, and the caller gets null.
            fBaseApplication.getApplication()
                    .fileOperationFailure("File name " + filename + " " + e.getMessage());
        }

        return null;
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#putMetaData(long, com.zalvavio.foundation.persist.bitset.MetaData)
     */
    @Override
    public void putMetaData(final long position, final T data) {
        final MappedBitSet b = findBitSet(position, false);
        try {
            // An unmapped value becomes an IOException so it reaches the same failure handler as
            // file errors; nothing is written and nothing is thrown to the caller.
            if (b == null) {
                throw new IOException("Value is not mapped, can not store meta data");
            }
            data.save(baseFile, calculatePosition(position, b.getFileOffset(), b.getStartOffset()));
        } catch (final IOException e) {
            fBaseApplication.getApplication()
                    .fileOperationFailure("File name " + filename + " " + e.getMessage());
        }
    }

    /**
     * Gets the location of the meta data.
     * 
     * @param position
     * @param startOffset
     * @param bitsetOffset
     * @return
     */
    private long calculatePosition(final long position, final long startOffset, final long bitsetOffset) {
        // Callers pass the page's file offset as startOffset and its first value as bitsetOffset.
        // Example: first page at file offset 20 (12-byte header plus 8), 128-byte bitmap, 16-byte
        // records, first value 2048; position 2050 maps to 20 + 128 + 2 * 16 = 180.
        return startOffset + tempBuffer.length + ((position - bitsetOffset) * metaData.size());
    }

    /**
     * Reloads the persistent bitSet from its backing file after application failure or
     * for any other reason.
     * 
     * @throws IOException
     */
    private void reload() throws IOException {
        // Walks the file page by page from the end of the header, mapping each bitmap and sorting
        // the pages into the used and free lists.
        long len = baseFile.length();
        long pos = S_HEADER_SIZE;
        baseFile.seek(pos);

        // A page is read only while more than its 8-byte header remains, so a trailing 1 to 8
        // bytes end the walk.
        while (pos < len - S_BITSET_OVERHEAD) {
            long fileData = baseFile.readLong();
            pos += S_BITSET_OVERHEAD;
            MappedByteBuffer buffer = fMappedMemoryManager.getInstance().map(filename, baseFile, pos,
                    tempBuffer.length);
            MappedBitSet set = new MappedBitSet(fileData, pos, buffer);

            // Determine if we need to spill the bitSet to the unused List
            if (set.getStartOffset() == -1L) {
                unUsedMappedBitSets.add(set);
            } else if (set.isEmpty()) {
                unUsedMappedBitSets.add(set);
            } else {
                mappedBitSets.add(set);
            }

            // Skips the bitmap and all metadata records; with 1024 bits per page and 16-byte
            // records, one page spans 8 + 128 + 16384 = 16520 bytes.
            pos += tempBuffer.length + ((long) bitsPerBlock * metaData.size());
            baseFile.seek(pos);
        }

        // pos differs from len when the file ends inside a page or in a short tail; setting the
        // length to pos grows or trims the file to whole pages.
        if (pos != len) {
            Constants.log("Mismatch in size : pos:" + pos + " len:" + len + " Resetting to " + pos);
            baseFile.setLength(pos);
        }

        // File order is not value order, since freed pages are reused for any value, so the used
        // list is sorted before the count is derived from it.
        mappedBitSets.sort(sComparator);
        // Calculates the bit Count
        bitCount = calcSize();
    }

    /**
     * Called once to initialise the store. (Only when the backing file does not yet exist
     * or is illegal).
     */
    private void initialiseStore() {
        try {
            baseFile.seek(0);
            baseFile.writeFloat(S_VERSION);
            baseFile.writeInt(bitsPerBlock);
            baseFile.writeInt(metaData.size());
            // Overwrites the first 12 bytes, for new files and for the header-only case; sync()
            // forces them to disk before any page is written.
            baseFile.getFD().sync();
        } catch (IOException e) {
            Constants.log(fLogLevel.FATAL, e);
            throw new Error("Persistent BitSet: Unable to initialise store", e);
        }
    }

    /**
     * Called when the stored version differs; currently does nothing.
     */
    private void versionUpdate() {

    }

    @Override
    protected MappedBitSet create(final long value) {
        // Rounds down to a page boundary, e.g. value 2500 with 1024 bits per page gives 2048;
        // integer division truncates toward zero, so this holds for non-negative values.
        long potentialStart = ((value / bitsPerBlock) * bitsPerBlock);
        MappedBitSet newOne = null;
        // A pooled page is reused before the file grows.
        if (!unUsedMappedBitSets.isEmpty()) {
            newOne = unUsedMappedBitSets.poll();
            try {
                // The new first value goes to the page's on-disk header and then into memory; the
                // whole metadata area is then overwritten with zeros so no record from the
                // previous use remains.
                baseFile.seek(newOne.getFileOffset() - S_BITSET_OVERHEAD);
                baseFile.writeLong(potentialStart);

            } catch (IOException e) {
                Constants.log(fLogLevel.FATAL, e);
                throw new Error("Persistent BitSet: Unable to create new bitset", e);
            }
            newOne.setStartOffset(potentialStart);
            try {
                baseFile.seek(newOne.getFileOffset() + tempBuffer.length);
                byte[] buffer = new byte[metaData.size() * bitsPerBlock];
                baseFile.write(buffer, 0, buffer.length);
            } catch (IOException e) {
                Constants.log(fLogLevel.FATAL, e);
                throw new Error("Persistent BitSet: Unable to create new bitset", e);
            }

        } else {
            try {
                // Otherwise a page is appended: first value, a zeroed bitmap from tempBuffer, then
                // the file is extended by the metadata area.
                long pos = baseFile.length();
                baseFile.seek(pos);
                baseFile.writeLong(potentialStart);
                baseFile.write(tempBuffer);

                // The long cast keeps bitsPerBlock times the record size from overflowing int.
                long meta = ((long) metaData.size()) * bitsPerBlock;
                baseFile.setLength(baseFile.length() + meta);
                // Only the bitmap just after the 8-byte header is mapped; metadata stays in the
                // file and is reached through seeks.
                MappedByteBuffer buffer = fMappedMemoryManager.getInstance().map(filename, baseFile,
                        pos + S_BITSET_OVERHEAD, tempBuffer.length);

                newOne = new MappedBitSet(potentialStart, pos + S_BITSET_OVERHEAD, buffer);

            } catch (IOException e) {
                Constants.log(fLogLevel.FATAL, e);
                throw new Error("Persistent BitSet: Unable to create new bitset", e);
            }
        }
        return newOne;
    }

    /**
     * Unmaps the buffer
     * 
     * @param used
     */
    @Override
    public void releaseBuffer(final MappedBitSet used) {
        // Unmaps the page's bitmap buffer through the shared mapping manager, passing this file's
        // name and handle.
        fMappedMemoryManager.getInstance().unmap(filename, baseFile, (MappedByteBuffer) used.getBuffer());
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#packMetaData(com.zalvavio.foundation.persist.bitset.MappedBitSet)
     */
    @Override
    public byte[] packMetaData(final MappedBitSet bitSet) throws IOException {
        // Passing the page's first value as position gives slot 0, the start of the metadata area
        // right after the bitmap.
        baseFile.seek(calculatePosition(bitSet.getStartOffset(), bitSet.getFileOffset(), bitSet.getStartOffset()));

        byte[] buffer = new byte[bitsPerBlock * metaData.size()];
        // A single read may return fewer bytes than asked; only end of file (-1) is reported, and
        // the buffer is returned either way.
        if (baseFile.read(buffer, 0, buffer.length) == -1) {
            fBaseApplication.getApplication()
                    .fileOperationFailure("Unable to write the MetaData, file has been closed " + filename);
        }

        return buffer;
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#unpackMetaData(com.zalvavio.foundation.persist.bitset.MappedBitSet, byte[])
     */
    @Override
    public void unpackMetaData(final MappedBitSet bitSet, final byte[] setMetaData) throws IOException {
        baseFile.seek(calculatePosition(bitSet.getStartOffset(), bitSet.getFileOffset(), bitSet.getStartOffset()));

        // Writes at the start of the page's metadata area, as many bytes as the array holds.
        baseFile.write(setMetaData, 0, setMetaData.length);
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#writeExternal(com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer)
     */
    @Override
    public void writeExternal(final PrimitiveLongQueueSerializer serializer) throws Exception {
        // Emits each used page in list order as first value, packed bits and raw metadata area;
        // the cached empty page and pooled pages are not written.
        Iterator<MappedBitSet> it = mappedBitSets.iterator();
        MappedBitSet mappedBitSet;
        while (it.hasNext()) {
            mappedBitSet = it.next();
            serializer.writePage(mappedBitSet.getStartOffset(), mappedBitSet.pack(), packMetaData(mappedBitSet));
        }
    }

    /**
     * @see com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueWithMetaData#readExternal(com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize)
     */
    @Override
    public void readExternal(final PrimitiveLongQueueDeserialize deserializer) throws IOException {
        // Finds the page for the incoming first value with previous set, so a matching cached
        // empty page is revived first; bits and metadata are then overwritten and the values
        // recounted.
        MappedBitSet mappedBitSet = findBitSet(deserializer.getStartOffset(), true);
        mappedBitSet.unpack(deserializer.getIdentifiers());
        unpackMetaData(mappedBitSet, deserializer.getMetaData());

        bitCount = calcSize();
    }
}
