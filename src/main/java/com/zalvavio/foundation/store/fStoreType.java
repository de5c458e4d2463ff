/*
 * Lists the store types, each tied to an int code, with two ways to map an int back to a type.
 */
package com.zalvavio.foundation.store;

/**
 * Enum object for all possible store types
 * 
 *
 */

public enum fStoreType 
{
    SIMPLE1(0),RELIABLE(1),PERSISTENT(2),MIXED(3),SIMPLE(4),TRANSIENT(5),JDBC(6),OFF_HEAP(7),PAGED(8),SPINDLE(9);
    
    final int value;
    
    fStoreType(int value)
    {
        this.value = value;
    }
    
    public static fStoreType lookupByInt(int value)
    {
        // Indexes by position; out-of-range values throw rather than fall back.
        return values()[value];
    }
    
    public static fStoreType lookupIntRepresentation(int valueToFind)
    {
        for (fStoreType storeType : values())
        {
            if (storeType.value == valueToFind)
            {
                return storeType;
            }
        }
        
        // Unknown codes default to MIXED.
        return MIXED;
    }
}
