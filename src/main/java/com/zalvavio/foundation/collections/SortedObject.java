package com.zalvavio.foundation.collections;

/**
 * Interface defines the required methods for an object to be comparable by the
 * SortedVector. These methods are used to determine how and where to place an
 * object.
 */
public interface SortedObject
{
    /**
     * Compares another long against this SortedObject
     * 
     * @param val the long to compare
     * @return true if this SortedObject is less than the long
     */
    boolean lessThan(long val);

    /**
     * Compares another long against this SortedObject
     * 
     * @param val value to compare
     * @return true if the long is equal to this SortedObject
     */
    boolean equals(long val);

    /**
     * Use this method if you are not sure what you are going to be sorting against. 
     * 
     * @param val SortedObject or Long class
     * @return true if this SortedObject is less than the comparing object
     */
    boolean lessThan(Object val);
}
