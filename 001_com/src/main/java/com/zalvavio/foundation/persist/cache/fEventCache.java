package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Cache of events keyed by event key. Implementations may keep nothing, so a put never guarantees
 * a later get hits.
 */
public interface fEventCache {

    /**
     * Returns number of cache hits
     * 
     * @return number of cache hits
     */
    public long getCacheHits();

    /**
     * Returns number of cache misses
     * 
     * @return number of cache misses
     */
    public long getCacheMiss();

    /**
     * Returns the number of elements in this cache
     * 
     * @return the number of elements in this cache.
     */
    public int size();

    /**
     * Returns true if this cache contains no elements.
     *
     * @return true if this cache contains no elements
     */
    public boolean isEmpty();

    /**
     * Returns true if this map contains a mapping for the specified key.
     * 
     * @param key
     * @return true if this map contains a mapping for the specified key.
     */
    public boolean containsKey(long key);

    /**
     * Returns the value to which the specified key is mapped, or <code>null</code> if this cache contains no mapping
     * for the key.
     * 
     * @param key
     * @return the value to which the specified key is mapped, or <code>null</code> if this cache contains no mapping
     *         for the key.
     */
    public fBaseEvent get(long key);

    /**
     * Associates the specified value with the key. If cache previously contained a mapping for the key, the old value is
     * replaced by the specified value.
     * 
     * @param event
     * @return the event that was put, or <code>null</code> if the cache keeps nothing.
     */
    public fBaseEvent put(fBaseEvent event);

    /**
     * Removes the mapping for a key from this cache if it is present.
     * 
     * @param key
     * @return removed object
     */
    public fBaseEvent remove(long key);

    /**
     * Removes all of the mappings from this cache. The cache will be empty after this call returns.
     */
    public void clear();
}
