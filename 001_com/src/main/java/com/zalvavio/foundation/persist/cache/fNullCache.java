/*
 * Implements the event cache contract as a cache that keeps nothing: lookups miss, counters stay
 * at zero and clear does nothing. The factory returns it for the NULL type.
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
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean containsKey(long key) {
        return false;
    }

    @Override
    public fBaseEvent get(long key) {
        return null;
    }

    /**
     * Returns null, not the event, as the interface documents for a cache that keeps nothing.
     */
    @Override
    public fBaseEvent put(fBaseEvent event) {
        return null;
    }

    @Override
    public fBaseEvent remove(long key) {
        return null;
    }

    @Override
    public void clear() {
        // no-op
    }

}
