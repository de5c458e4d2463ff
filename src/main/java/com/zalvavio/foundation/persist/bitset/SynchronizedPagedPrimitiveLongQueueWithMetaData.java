/*
 * Makes the file-backed queue with per-value metadata usable from several threads by running each
 * public queue and metadata method inside a synchronized block on the instance before delegating
 * to the parent. A single lock matters here because the parent seeks a shared file pointer and
 * then reads or writes, and lookups rearrange the cached page and the free pool. getSyncObject()
 * hands out the same monitor, so callers can group several calls into one step.
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;

/**
 * SynchronizedPagedPrimitiveLongQueueWithMetaData.
 *
 * Synchronized implementation of PrimitiveLongQueueWithMetaData
 *
 */
public class SynchronizedPagedPrimitiveLongQueueWithMetaData<T extends MetaData<T>> extends PersistentPagedPrimitiveLongQueueWithMetadata<T> implements SynchronizedObject {
    /**
     * Locking on this makes the wrapped methods and any caller holding getSyncObject() contend for
     * one monitor.
     */
    private final Object syncObject = this;

    public SynchronizedPagedPrimitiveLongQueueWithMetaData(final String filename, final int bitsPerBlock,
            final MetaData<T> metaData) throws IOException {
        super(filename, bitsPerBlock, metaData);
    }

    @Override
    public void close() throws IOException {
        synchronized (syncObject) {
            super.close();
        }
    }

    @Override
    public int size() {
        synchronized (syncObject) {
            return super.size();
        }
    }

    @Override
    public void delete() throws IOException {
        // Trace: close() here enters the parent close(), which sets the closed flag;
        // super.delete() then calls close() again, which dispatches back to this class, re-enters
        // the held monitor and returns at once because the flag is set.
        synchronized (syncObject) {
            close();
            super.delete();
        }
    }

    @Override
    public long peek() {
        synchronized (syncObject) {
            return super.peek();
        }
    }

    @Override
    public boolean retainAll(final PrimitiveLongQueue toRetainAll) {
        synchronized (syncObject) {
            return super.retainAll(toRetainAll);
        }
    }

    @Override
    public boolean addAll(final PrimitiveLongQueue queue) {
        synchronized (syncObject) {
            return super.addAll(queue);
        }
    }

    @Override
    public long last() {
        synchronized (syncObject) {
            return super.last();
        }
    }

    @Override
    public long nextFrom(final long currentOffset) {
        synchronized (syncObject) {
            return super.nextFrom(currentOffset);
        }
    }

    @Override
    public long poll() {
        synchronized (syncObject) {
            return super.poll();
        }
    }

    @Override
    public void add(final long val) {
        synchronized (syncObject) {
            super.add(val);
        }
    }

    @Override
    public boolean contains(final long val) {
        synchronized (syncObject) {
            return super.contains(val);
        }
    }

    @Override
    public boolean clear(final long val) {
        synchronized (syncObject) {
            return super.clear(val);
        }
    }

    @Override
    public PrimitiveLongIterator iterator() {
        // The lock covers only creating the iterator; stepping through it later runs outside this
        // monitor unless the caller holds getSyncObject().
        synchronized (syncObject) {
            return super.iterator();
        }
    }

    @Override
    public long[] toArray() {
        synchronized (syncObject) {
            return super.toArray();
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (syncObject) {
            return super.isEmpty();
        }
    }

    @Override
    public void clear() {
        synchronized (syncObject) {
            super.clear();
        }
    }

    @Override
    public byte[] packMetaData(MappedBitSet bitSet) throws IOException {
        // Seek and read are separate steps on the shared file pointer; holding the monitor keeps
        // another wrapped call from moving the pointer between them.
        synchronized (syncObject) {
            return super.packMetaData(bitSet);
        }
    }

    @Override
    public void unpackMetaData(MappedBitSet bitSet, byte[] metaData) throws IOException {
        synchronized (syncObject) {
            super.unpackMetaData(bitSet, metaData);
        }
    }

    @Override
    public void writeExternal(PrimitiveLongQueueSerializer serializer) throws Exception {
        // The whole page walk runs under the monitor, so pages cannot be added, freed or revived
        // while the serializer is being fed.
        synchronized (syncObject) {
            super.writeExternal(serializer);
        }
    }

    @Override
    public void readExternal(PrimitiveLongQueueDeserialize deserializer) throws IOException {
        synchronized (syncObject) {
            // Finding or reviving the page, writing its bits and metadata, and recounting happen
            // in one lock hold.
            super.readExternal(deserializer);
        }
    }

    @Override
    public T getMetaData(long offset) {
        // Lookup and record load share one lock hold, so the page cannot be freed between finding
        // it and reading its slot.
        synchronized (syncObject) {
            return super.getMetaData(offset);
        }
    }

    @Override
    public void putMetaData(long value, T instance) {
        synchronized (syncObject) {
            // The page lookup and the seek and write of the record happen under one lock hold,
            // like getMetaData.
            super.putMetaData(value, instance);
        }
    }

    @Override
    public Object getSyncObject() {
        return syncObject;
    }
}
