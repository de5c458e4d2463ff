/*
 * Declares the operations each multi-file store offers over a key range: adding, fetching,
 * deleting and purging events by key, key navigation, TTL handling, syncing, shrinking and
 * scanning every stored record. It also holds the header version constants.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Interface to be implemented by all MFS implementations
 */
public interface fMultiFileStoreInterface extends PrimitiveLongComparable, Closeable, CacheMetrics
{
    int INDEX_OUT_OF_RANGE = -1;
    //MFS file header version
    int sVersion10 = 10;
    int sVersion20 = 20;
    /**
     * Current version; fMultiFileStoreMaxByte writes it into the header of each new store.
     */
    int sVersion = sVersion20;

    public void setEnableAutoPurge(boolean enablePurge);
    public void delete() throws IOException;
    public long getEventCount();
    public boolean isEmpty();
    public long getStartKey();
    public long getEndKey();
    public long getNextKey(long key);
    public void add(fBaseEvent theEvent) throws IOException;
    /**
     * fMultiFileStoreFixedSpindle and fMultiFileStoreMaxByte replace a non-positive timeToLive
     * with the event's evaluated TTL and a non-positive updateTime with the current time.
     */
    public void add(fBaseEvent theEvent, long timeToLive, long updateTime) throws IOException;
    public void delete(long key) throws IOException;
    public fBaseEvent get(long key) throws IOException;
    public fBaseEvent get(long key, boolean dontCheckForchannelName) throws IOException;
    public boolean contains(long key) throws IOException;
    public long getPreviousKey(long key);
    public long getFirstEID();
    public long getLastEID();
    public int releaseStoreSpace();
    public int checkTTL();
    public void sync() throws IOException;
    @Override
    public boolean equals(Object obj);
    public void purge(long eventKey, fBaseEvent event, boolean force) throws IOException;
    public long getEarliestTTL();
    long getTimeStored(long eid);
    long getFileSize();
    BitSet getInternalBitSet();
    void shrink() throws IOException;
    /**
     * Those implementations append every record in the file, purged ones included, to vector, set
     * in deleted the key of each event whose slot is still live, and return vector's size.
     */
    int getAllIncludingPurged(ArrayList<fBaseEvent> vector, BitSet deleted) throws IOException;
}
