package com.zalvavio.foundation.collections;

/**
 * Interface defining the access methods for objects to be used by the StringLongLinkedHashMap.
 */
public interface StringLongIndexed
{
    /**
     * Access method for the string identifier of an object
     * 
     * @return the object's identifier
     */
    String getString();
    
    /**
     * Access method for the long identifier of an object
     * 
     * @return the object's identifier
     */
    long getLong();
}
