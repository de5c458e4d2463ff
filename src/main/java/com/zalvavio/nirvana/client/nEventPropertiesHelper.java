package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fStringEntry;

import java.util.Map;

/**
 * <p>A collection of Helper methods which can be used to extract keys/values out of the iterator</p>
 */
public class nEventPropertiesHelper
{
    /**
     * Returns the key for the given entry
     * @param entry
     * @return the key as a String
     */
    public static String getKey( Map.Entry<fStringEntry, Object> entry)
    {
        // Returns the key as text, since entry-set iterators give raw fStringEntry keys.
        return entry.getKey().toString();
    }
    /**
     * Returns the value for a given Entry as it's converted Java class see the Javadocs for nEventProperties for a breakdown of the mapping
     * between the dictionary types and the converted Java classes.
     * @param entry
     * @return the converted value
     */
    public static Object getValue( Map.Entry<fStringEntry, Object> entry)
    {
        // Converts with the same mapping as nEventProperties.get, which entry-set iteration does
        // not apply.
        return nEventProperties.convertToClientClasses(entry.getValue());
    }
    
}
