/*
 * Contract for an in-memory cache of fBaseEvent objects keyed by a long, with hit, miss and
 * heap-usage counters; put takes the key from the event itself.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;

public interface fEventCache {
    public long getCacheHits();
    public long getCacheMiss();
    public long getMemoryUsage();
    
    public int size();
    public boolean isEmpty();
    public boolean containsKey(long aKey);
    public fBaseEvent get(long aKey);
    public fBaseEvent put(fBaseEvent anEvent);
    public fBaseEvent remove(long aKey);
    public void clear();
}
