package com.zalvavio.foundation.persist;

/**
 * Provides a way of monitoring how the event manager's cache is performing.
 * 
 */
public interface CacheMetrics {
     /**
     * Returns the number of cache hits.
     * 
     * @return The number of cache hits of the manager.
     */
    public long getCacheHits();
    
    /**
     * Returns the number of cache misses.
     * 
     * @return The number of cache misses.
     *  
     */
    public long getCacheMiss();
    
    /**
     * Returns the heap size used up by caching.
     * 
     * @return The heap size used up by caching.
     */
    public long getCacheHeapUsages();
    
}
