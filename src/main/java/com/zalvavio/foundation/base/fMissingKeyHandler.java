package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.Vector;

/**
 * Interface for handling a situation when a key is missing
 */
public interface fMissingKeyHandler
{
    /**
     * Fetch Object from backend index
     * @param key key of the object to fetch
     * @return the fetched Object
     */
    public Object getObjectFromString(String key);
    /**
     * Fetch Object from backend index
     * @param bytes byte[] form of the key to fetch
     * @return the fetched Object
     */
    public Object getObjectFromBytes(byte[] bytes);
    /**
     * Get all the key values from backend store
     * @return Vector of objects (usually strings)
     */
    public Vector getObjectKeys();
}
