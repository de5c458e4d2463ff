package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * This is used to substitute in the result of a previous lookup.
 */
public class fEventSubstituteRule extends fEventRule{

    private final String myKey;
    
    /**
     *  Construct a Rule to filter a Field Name.
     * @param key The Value to map.
     */
    fEventSubstituteRule(String key){
        myKey = key;
    }

    /**
     * Is this node a Match for the target.
     * @param matchTarget Target string to Match against.
     * @param eb Event dictionary.
     * @param h Event data.
     * @return <code>true</code> for a Match.
     */
    public boolean isMatch(String matchTarget, fEventDictionary eb, byte[] h) {
        // A Boolean stored under the key is the result itself; any other non-null value matches.
        // The dictionary must not be null here.
        Object theObject = eb.get(myKey);
        if (  theObject instanceof Boolean){
            return (Boolean) theObject;
        }
        return (theObject != null);        
    }

    /**
     * Rules compare equal when they substitute the same key.
     */
    public boolean compareTo(fRule rule) {
        return (rule instanceof fEventSubstituteRule) && myKey.equals(((fEventSubstituteRule) rule).myKey);
    }

}
