package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.ref.SoftReference;
import java.util.TreeMap;

/**
 * In memory cache with a maximum size based on the number of elements stored. When the cache fills up, the
 * {@link TreeMap#firstEntry() first entry of TreeMap} (lowest key) is evicted from the underlying collection; the event
 * memory itself is managed by the GC and JVM options (soft reference memory policy configuration). If the GC clears an
 * event, the cache behaves as if the event had been evicted.
 *
 * Soft reference behaviour can be configured with 'SoftRefLRUPolicyMSPerMB', see standard JVM options. A high insert
 * rate might lead the GC to clear soft referenced objects earlier, therefore events can already be gone from the cache
 * even when slots are available.
 *
 */
public class fFixedSizeSoftEventCache implements fEventCache {

    /**
     * Map values wrap events in soft references, so the GC may clear an entry while its key stays
     * in the map.
     */
    private final TreeMap<Long, SoftReference<fBaseEvent>> myCache;
    private final int myMaxSize;
    /**
     * Hit counter read without the lock, unlike the other getters.
     */
    private CacheLinePadAtomicLong myCacheHits;
    private CacheLinePadAtomicLong myCacheMiss;
    /**
     * Sum of event sizes added minus sizes subtracted; sizes of events cleared by the GC are never
     * subtracted, so this can exceed live memory.
     */
    private CacheLinePadAtomicLong myMemoryUsage;

    fFixedSizeSoftEventCache(int maxSize) {
        myMaxSize = maxSize;
        myCache = new TreeMap<Long,SoftReference<fBaseEvent>>();
        myCacheHits = new CacheLinePadAtomicLong(0);
        myCacheMiss = new CacheLinePadAtomicLong(0);
        myMemoryUsage = new CacheLinePadAtomicLong(0);
    }
    
    @Override
    public long getCacheHits() {
        return myCacheHits.longValue();
    }

    @Override
    public synchronized long getCacheMiss() {
        return myCacheMiss.longValue();
    }
    
    public synchronized long getMemoryUsage() {
        return myMemoryUsage.longValue();
    }

    @Override
    public synchronized int size() {
        return myCache.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return myCache.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(long key) {
        return myCache.containsKey(key);
    }

    /**
     * A key present but whose event was cleared by the GC counts as a miss.
     */
    @Override
    public synchronized fBaseEvent get(long key) {
        fBaseEvent event = lookup(myCache.get(key));
        if (event != null) {
            myCacheHits.incrementAndGet();
        } else {
            myCacheMiss.incrementAndGet();
        }
        return event;
    }

    /**
     * Replacing an existing key adds the new size without subtracting the old one.
     */
    @Override
    public synchronized fBaseEvent put(fBaseEvent event) {
        SoftReference<fBaseEvent> newValue = new SoftReference<fBaseEvent>(event);
        myCache.put(event.getKey(), newValue);
        myMemoryUsage.addAndGet(event.getSize());
        // Evicts once size reaches the maximum, so at most maxSize - 1 entries remain; with
        // maxSize 3, the third put evicts the lowest key, which may be the event just added.
        if (myCache.size() >= myMaxSize) {
            // evict the entry with the lowest key
            fBaseEvent eventRef = lookup(myCache.remove(myCache.firstEntry().getKey()));
            if (eventRef != null) {
                myMemoryUsage.addAndGet(-eventRef.getSize());
            }
        }
        return event;
    }

    @Override
    public synchronized fBaseEvent remove(long key) {
        fBaseEvent event = null;
        SoftReference<fBaseEvent> entry = myCache.remove(key);
        if (entry != null) {
            event = entry.get();
            if (event != null) {
                myMemoryUsage.addAndGet(-event.getSize());
            }
        }
        return event;
    }

    @Override
    public synchronized void clear() {
        myCache.clear();
        myMemoryUsage.set(0);
    }

    private fBaseEvent lookup(SoftReference<fBaseEvent> entry) {
        fBaseEvent event = null;
        if (entry != null) {
            event = entry.get();
        }
        return event;
    }
}
