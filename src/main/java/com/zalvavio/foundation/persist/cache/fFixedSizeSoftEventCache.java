/*
 * Keeps recently put events in a TreeMap keyed by event key, each held through a SoftReference so
 * the garbage collector may reclaim it under memory pressure. Each method except getCacheHits is
 * synchronized on the cache instance, and the running heap estimate rises on put and falls on
 * remove or eviction. A key can stay in the map after its event was collected: containsKey and
 * size still count it, while get reports a miss.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.TreeMap;

public class fFixedSizeSoftEventCache implements fEventCache {

    private final TreeMap<Long, SoftReference<fBaseEvent>> myCache;
    private final int myMaxSize;
    /**
     * Hit, miss and usage counters; hits and misses change only in get.
     */
    private CacheLinePadAtomicLong myCacheHits, myCacheMiss, myMemoryUsage;
    
    fFixedSizeSoftEventCache(int max) {
        myMaxSize = max;
        myCache = new TreeMap();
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

    @Override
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
    public synchronized boolean containsKey(long aKey) {
        return myCache.containsKey(aKey);
    }

    @Override
    public synchronized fBaseEvent get(long aKey) {
        fBaseEvent evt = lookup(myCache.get(aKey));
        if (evt != null) {
            myCacheHits.incrementAndGet();
        } else {
            myCacheMiss.incrementAndGet();
        }
        return (evt);
    }

    @Override
    public synchronized fBaseEvent put(fBaseEvent anEvent) {
        SoftReference ref = new SoftReference(anEvent);
        myCache.put(anEvent.getKey(), ref);
        myMemoryUsage.addAndGet(anEvent.getHeapUsageEstimate());

        // The size test runs after the insert and drops the lowest key: with max 3, the third put
        // makes size 3 and evicts the smallest key, leaving two entries.
        if (myCache.size() >= myMaxSize) {
            Map.Entry<Long,SoftReference<fBaseEvent>> entry = myCache.firstEntry();
            fBaseEvent e = lookup(myCache.remove(entry.getKey()));
            if (e != null) {
                myMemoryUsage.addAndGet(-e.getHeapUsageEstimate());
            }
        }
        return anEvent;
    }

    @Override
    public synchronized fBaseEvent remove(long aKey) {
        fBaseEvent e = null;
        SoftReference t = myCache.remove(aKey);
        if (t != null) {
            e = (fBaseEvent)t.get();
            if(e!=null) myMemoryUsage.addAndGet(-e.getHeapUsageEstimate());
        }
        return e;
    }

    @Override
    public synchronized void clear() {
        myCache.clear();
        myMemoryUsage.set(0);
    }

    /**
     * Turns both a missing entry and a cleared reference into null, which get counts as a miss.
     */
    private fBaseEvent lookup(SoftReference<fBaseEvent> ref) {
        fBaseEvent e = null;
        if (ref != null) {
            e = ref.get();
        }
        return e;
    }
}
