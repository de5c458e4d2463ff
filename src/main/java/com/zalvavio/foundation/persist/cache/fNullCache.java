/*
 * Cache that stores nothing: every query reports empty or zero, get and remove always return null,
 * and clear does nothing, so callers can use it where caching is off.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;

public class fNullCache implements fEventCache {
    @Override
    public long getCacheHits() {
        return 0;
    }

    @Override
    public long getCacheMiss() {
        return 0;
    }

    @Override
    public long getMemoryUsage() {
        return 0;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean containsKey(long aKey) {
        return false;
    }

    @Override
    public fBaseEvent get(long aKey) {
        return null;
    }

    @Override
    public fBaseEvent put(fBaseEvent anEvent) {
        // Returns null rather than the argument, unlike the other caches.
        return null;
    }

    @Override
    public fBaseEvent remove(long aKey) {
        return null;
    }

    @Override
    public void clear() {
    }
}
