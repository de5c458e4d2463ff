/*
 * Same key-ordered, size-bounded event cache, but each event sits in a private wrapper that only a
 * WeakReference points to, so the wrapper can be collected at any garbage collection. When that
 * happens, the wrapper's finalize removes its key from the map, so entries drop out on their own
 * rather than lingering as cleared references. All public methods except getCacheHits are
 * synchronized on the cache instance, and the finalizer's remove call takes the same lock.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.ref.WeakReference;
import java.util.Map.Entry;
import java.util.TreeMap;

public class fFixedSizeWeakEventCache implements fEventCache {

    private final TreeMap<Long, WeakReference<WeakObjectReference>> myCache;
    private final int myMaxSize;
    private CacheLinePadAtomicLong myCacheHits, myCacheMiss, myMemoryUsage;
    
    fFixedSizeWeakEventCache(int max) {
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
        // The new wrapper is reachable only through this weak reference, so the entry can leave
        // the cache at the next collection even while callers still hold the event.
        WeakReference ref = new WeakReference(new WeakObjectReference(anEvent));
        myCache.put(anEvent.getKey(), ref);
        myMemoryUsage.addAndGet(anEvent.getHeapUsageEstimate());

        // Same eviction rule as the soft cache: once the insert makes the size reach max, the
        // lowest key is evicted.
        if (myCache.size() >= myMaxSize) {
            Entry<Long,WeakReference<WeakObjectReference>> entry = myCache.firstEntry();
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
        WeakReference t = myCache.remove(aKey);
        if (t != null) {
            WeakObjectReference o = (WeakObjectReference)t.get();
            if(o!=null){
                // Marking the wrapper stops its finalizer from later calling remove with this key,
                // which could otherwise delete a newer entry put under the same key.
                o.isRemoved = true;
                e = o.myEvent;
                if(e!=null){
                    myMemoryUsage.addAndGet(-e.getHeapUsageEstimate());
                }
            }
        }
        return e;
    }

    @Override
    public synchronized void clear() {
        myCache.clear();
        myMemoryUsage.set(0);
    }

    private fBaseEvent lookup(WeakReference ref) {
        fBaseEvent e = null;
        if (ref != null) {
            WeakObjectReference o = (WeakObjectReference)ref.get();
            if(o!=null){
                e = o.myEvent;
            }
        }
        return e;
    }

    private class WeakObjectReference{
        private fBaseEvent myEvent;
        private boolean isRemoved;

        WeakObjectReference(fBaseEvent event){
            myEvent = event;
            isRemoved = false;
        }

        /**
         * Runs on the finalizer thread; it clears the event and, unless remove already took this
         * entry, calls the outer remove for its key.
         */
        public void finalize() throws Throwable{
            long key = myEvent.getKey();
            myEvent = null;
            if(!isRemoved){
                remove(key);
            }
            super.finalize();
        }
    }
}
