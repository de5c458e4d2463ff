package com.zalvavio.foundation.persist.bitset;

/**
 * Iterator over primitive long values, without boxing.
 */
public interface PrimitiveLongIterator
{
    /**
     * Only hasNext() tells whether a value remains; there is no separate end marker.
     */
    boolean hasNext();

    long next();

    /**
     * Removes the value last returned by next().
     */
    void remove();
}
