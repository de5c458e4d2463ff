package com.zalvavio.foundation.persist.bitset;

/**
 * An object whose methods lock on the object it returns here, so callers can hold that lock
 * across several calls.
 */
public interface SynchronizedObject
{
    /**
     * Callers synchronize on the returned object, not on this one, to group calls.
     */
    Object getSyncObject();
}
