/*
 * Serializes every public queue operation of the in-memory paged queue on one monitor, the queue
 * instance itself, by wrapping each call in a synchronized block before delegating to the parent.
 * Because getSyncObject() returns that same monitor, callers can hold it across several calls to
 * make them one atomic step.
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;

/**
 * SynchronizedPagedPrimitiveLongQueue is a non persistent but thread safe Synchronized in-memory
 * implementation of PrimitiveLongQueue.
 *
 */
public class SynchronizedPagedPrimitiveLongQueue extends PagedPrimitiveLongQueue implements SynchronizedObject {
    /**
     * Locking on this means the monitor callers obtain from getSyncObject() is the one every
     * wrapped method uses.
     */
    private final Object syncObject = this;

    public SynchronizedPagedPrimitiveLongQueue(final int bitsPerBlock) {
        super(bitsPerBlock);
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
        // The monitor is reentrant, so the close() call here takes it again without blocking
        // before the parent delete runs.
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
        // peek() followed by poll() are two separate lock holds; callers needing both to see the
        // same head must hold getSyncObject() around them.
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
    public Object getSyncObject() {
        return syncObject;
    }

}
