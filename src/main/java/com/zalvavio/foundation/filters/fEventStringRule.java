/*
 * A leaf of the filter rule tree that compares one event field against either a literal or another
 * field of the same event. The constructor parses the key and the value once. A quoted string
 * becomes a literal with its delimiters removed, while an unquoted one is kept as a name to
 * resolve in the fEventDictionary at match time. isMatch resolves both sides and sends arrays to
 * checkArray. Each single comparison goes through doCompare, which picks a typed
 * fEventNumericFilters.compare overload from the runtime types of the two values.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * This class represents String values in the Rule Tree.
 *
 */
public final class fEventStringRule extends fEventRule {

    private boolean doNegate;
    /**
     * One of the fEventRuleConstants operation codes; it is passed unchanged to
     * fEventNumericFilters.compare and is also used by toString.
     */
    private int myOperation;
    /**
     * Holds either the literal to compare with or, when requireLookup is set, the name of the
     * event field that holds the value; a non-String object passed to the constructor is kept as
     * is.
     */
    private Object myValue;
    private boolean canIgnoreCase;
    private String myKey;
    /**
     * Set by the constructor when the String value had no quote delimiters, so that value is
     * treated as a field name rather than a literal; it stays false for non-String values.
     */
    private boolean requireLookup = false;
    /**
     * Cleared when the key was quoted, in which case the key text itself becomes the compared
     * target instead of a field looked up in the dictionary.
     */
    private boolean doDictionaryLookup = true;

    /**
     * Construct a String Leaf node. 
     * @param key The key of the field to test.
     * @param val The value of the field.
     * @param operation The comparison operation.
     * @param caseignore Ignore case, also known as case in-sensitive.
     * @param negate Negate the result of the comparison.
     * @throws ParseException this Exception is thrown when the String literal is bad.
     */
    public fEventStringRule(String key, Object val, int operation, boolean caseignore, boolean negate) throws ParseException{
        myKey = key;
        myValue = val;
        myOperation = operation;
        doNegate = negate;
        canIgnoreCase = caseignore;
        // Only String values are parsed; numbers and other objects are kept as given and are never
        // looked up.
        if ( val instanceof String){
            String theVal = myValue.toString();
            if ( canIgnoreCase || !fEventRuleConstants.isCaseSenstive){
                myValue = theVal.toUpperCase();
            }
            // Example: the quoted text 'abc' converts to abc, which differs from the input, so it
            // becomes a literal; price converts to itself, so it is a field name to look up.
            String convertedString = fEventStringRule.convertString(theVal);
            if ( convertedString.equals(theVal)){
                requireLookup = true;
                // A field name keeps its original case because it is used as a dictionary key.
                myValue = theVal;
            }else{
                requireLookup = false;
                // A literal is folded to upper case whenever the rule ignores case or
                // fEventRuleConstants.isCaseSenstive is false, the same condition under which
                // doCompare folds the target.
                myValue = ( canIgnoreCase || !fEventRuleConstants.isCaseSenstive) ? convertedString.toUpperCase() : convertedString;
            }
        }
        // The key follows the same rule as the value: a quoted key is itself the target, and an
        // unquoted key names a dictionary field.
        String Res = fEventStringRule.convertString(myKey);
        if ( Res.equals(myKey)){
            doDictionaryLookup = true;  
        }else{
            doDictionaryLookup = false;
            myKey = Res;
        }        
    }

    /**
     * Convert a string literal to a Java String object removing delimiters. Replace doubled single quotes with single quotes
     * @param val Value to convert.
     * @return Convert literal string.
     */
    protected static String convertString(String val){
        String rv = val;
        // Expects a non-empty string. A leading backtick or single quote and a trailing single
        // quote are each removed independently, so a delimiter on one side only is still stripped;
        // for example, `name' becomes name.
        if ( val.charAt(0) == '`'){
            rv = rv.substring(1, rv.length());
        } else {
            if ( rv.charAt(0) == '\''){
                rv = rv.substring(1, rv.length());
            }
        }
        if (rv.charAt(rv.length()-1) == '\''){
            rv = rv.substring(0, rv.length()-1);            
        }
        // Doubled quotes are collapsed only after the delimiters are gone; for example, 'it''s'
        // first becomes it''s and then it's.
        return rv.replace("''", "'");
    }

    /**
     * Is this node a Match for the target.
     * @param matchTarget Target string to Match against.
     * @param eb Event dictionary; without one every event matches.
     * @param h Event data.
     * @return <code>true</code> for a Match.
     */
    public boolean isMatch(String matchTarget, fEventDictionary eb, byte[] h) {
        if (eb == null) {
            return true;
        }
        boolean rv = false;
        // Look up the values...
        Object value = myValue;

        // If lookup is required use the current event.
        if ( requireLookup && eb != null){
            // A field-name value must exist in the event; when the named field is absent the rule
            // fails here, before negation is considered.
            if ( eb.containsKey(myValue.toString())){
                value = eb.get(myValue.toString());
            }else{
                return false;
            }
        }

        // With a quoted key the key text itself is compared; otherwise the inherited getObject
        // resolves the key against the dictionary.
        Object target = myKey;
        if ( doDictionaryLookup){
            target = getObject(eb, myKey);
        }
        // If there is no target object stop processing
        if (target == null) {
            return false;
        }    
       
        // An array-valued field matches when any of its elements matches; see checkArray.
        if ( target instanceof Object[]) {
            rv = checkArray(rv, value, (Object[]) target);
        } else {
            rv = doCompare(target, value);
        }

        // Negation is applied only after a comparison has run, so the early false returns for
        // missing fields above are never inverted, and a negated rule on a missing field still
        // fails.
        if ( doNegate){
            return !rv;
        }
        else{
            return rv;
        } 
    }
    
    // While one of the sub elements does not match continue processing
    private boolean checkArray(boolean rv,Object value,Object[] objects){
        Object[] subList = objects;
        // Depth-first search that stops at the first element comparing true. rv is threaded
        // through recursive calls so the loop condition ends the scan as soon as any level finds a
        // match; for example, target [["a","b"],"c"] with value "b" recurses into the first
        // sub-array, matches "b" and never visits "c".
        for (int i = 0; !rv && i < subList.length; i++) {
            // A nested array is searched recursively only when the rule value is not itself an
            // array; otherwise the whole nested array goes to doCompare, which has no branch for
            // arrays and returns false.
            if ( subList[i] instanceof Object[]) {
                if (!(value instanceof Object[])){
                    rv = checkArray(rv, value, (Object[]) subList[i]);
                    continue;
                }
            }
            rv = doCompare(subList[i], value);
        }
        return rv;
    }

    // Call numeric filter compare...
    private boolean doCompare(Object value1, Object value2){
        // value1 is the event-side target and value2 the rule value; the target's runtime type
        // selects the overload, and a String target accepts any value2 through its toString form.
        if (value1 instanceof String) {
            // Case folding applies only to String targets; a Character target is compared with its
            // case kept.
            if ( canIgnoreCase || !fEventRuleConstants.isCaseSenstive){
                return fEventNumericFilters.compare(((String) value1).toUpperCase(), value2.toString().toUpperCase(), myOperation);
            }
            return fEventNumericFilters.compare((String) value1, value2.toString(), myOperation);
        } else if (value1 instanceof Character) {
            return fEventNumericFilters.compare(String.valueOf(value1), String.valueOf(value2), myOperation);                            
        } else if (value1 instanceof Double) {
            // A numeric target dispatches on the boxed type of value2; types not listed, such as
            // Byte, fall through to the final false.
            if (value2 instanceof Double) {
                return fEventNumericFilters.compare(((Double) value1).doubleValue(), ((Double) value2).doubleValue(), myOperation);
            }
            if (value2 instanceof Long) {
                return fEventNumericFilters.compare(((Double) value1).doubleValue(), ((Long) value2).longValue(), myOperation);
            }
            if (value2 instanceof Float) {
                return fEventNumericFilters.compare(((Double) value1).doubleValue(), ((Float) value2).floatValue(), myOperation);
            }
            if (value2 instanceof Integer) {
                return fEventNumericFilters.compare(((Double) value1).doubleValue(), ((Integer) value2).intValue(), myOperation);
            }
            if (value2 instanceof Short) {
                return fEventNumericFilters.compare(((Double) value1).doubleValue(), ((Short) value2).shortValue(), myOperation);
            }
            // A numeric target against a String value is compared through the toString forms of
            // both; for example, Double 2.0 against "2" compares the text 2.0 with 2, not the two
            // numbers.
            if (value2 instanceof String) {
                return fEventNumericFilters.compare(value1.toString(), value2.toString(), myOperation);
            }
        } else if (value1 instanceof Long) {
            if (value2 instanceof Double) {
                return fEventNumericFilters.compare(((Long) value1).longValue(), ((Double) value2).doubleValue(), myOperation);
            }
            if (value2 instanceof Long) {
                return fEventNumericFilters.compare(((Long) value1).longValue(), ((Long) value2).longValue(), myOperation);
            }
            if (value2 instanceof Float) {
                return fEventNumericFilters.compare(((Long) value1).longValue(), ((Float) value2).floatValue(), myOperation);
            }
            if (value2 instanceof Integer) {
                return fEventNumericFilters.compare(((Long) value1).longValue(), ((Integer) value2).intValue(), myOperation);
            }
            if (value2 instanceof Short) {
                return fEventNumericFilters.compare(((Long) value1).longValue(), ((Short) value2).shortValue(), myOperation);
            }
            if (value2 instanceof String) {
                return fEventNumericFilters.compare(value1.toString(), value2.toString(), myOperation);
            }
        } else if (value1 instanceof Integer) {
            if (value2 instanceof Double) {
                return fEventNumericFilters.compare(((Integer) value1).intValue(), ((Double) value2).doubleValue(), myOperation);
            }
            if (value2 instanceof Long) {
                return fEventNumericFilters.compare(((Integer) value1).intValue(), ((Long) value2).longValue(), myOperation);
            }
            if (value2 instanceof Integer) {
                return fEventNumericFilters.compare(((Integer) value1).intValue(), ((Integer) value2).intValue(), myOperation);
            }
            if (value2 instanceof Float) {
                return fEventNumericFilters.compare(((Integer) value1).intValue(), ((Float) value2).floatValue(), myOperation);
            }
            if (value2 instanceof Short) {
                return fEventNumericFilters.compare(((Integer) value1).intValue(), ((Short) value2).shortValue(), myOperation);
            }
            if (value2 instanceof String) {
                return fEventNumericFilters.compare(value1.toString(), value2.toString(), myOperation);
            }
        } else if (value1 instanceof Short) {
            if (value2 instanceof Double) {
                return fEventNumericFilters.compare(((Short) value1).shortValue(), ((Double) value2).doubleValue(), myOperation);
            }
            if (value2 instanceof Long) {
                return fEventNumericFilters.compare(((Short) value1).shortValue(), ((Long) value2).longValue(), myOperation);
            }
            if (value2 instanceof Integer) {
                return fEventNumericFilters.compare(((Short) value1).shortValue(), ((Integer) value2).intValue(), myOperation);
            }
            if (value2 instanceof Float) {
                return fEventNumericFilters.compare(((Short) value1).shortValue(), ((Float) value2).floatValue(), myOperation);
            }
            if (value2 instanceof Short) {
                return fEventNumericFilters.compare(((Short) value1).shortValue(), ((Short) value2).shortValue(), myOperation);
            }
            if (value2 instanceof String) {
                return fEventNumericFilters.compare(value1.toString(), value2.toString(), myOperation);
            }
        } else if (value1 instanceof Float) {
            if (value2 instanceof Double) {
                return fEventNumericFilters.compare(((Float) value1).floatValue(), ((Double) value2).doubleValue(), myOperation);
            }
            if (value2 instanceof Float) {
                return fEventNumericFilters.compare(((Float) value1).floatValue(), ((Float) value2).floatValue(), myOperation);
            }
            if (value2 instanceof Long) {
                return fEventNumericFilters.compare(((Float) value1).floatValue(), ((Long) value2).longValue(), myOperation);
            }
            if (value2 instanceof Integer) {
                return fEventNumericFilters.compare(((Float) value1).floatValue(), ((Integer) value2).intValue(), myOperation);
            }
            if (value2 instanceof Short) {
                return fEventNumericFilters.compare(((Float) value1).floatValue(), ((Short) value2).shortValue(), myOperation);
            }
            if (value2 instanceof String) {
                return fEventNumericFilters.compare(value1.toString(), value2.toString(), myOperation);
            }
        }
        // Any pairing not listed above, such as a Boolean target, does not match; with doNegate
        // set, this result becomes a match in isMatch.
        return false;
    }

    /**
     * Returns if this rule compares to another
     * @param c The <code>fEventStringRule to compare to</code>
     * @return Whether the rules compares to the object
     */
    public boolean compareTo(fRule c) {
        if (c instanceof fEventStringRule) {
            fEventStringRule rule = (fEventStringRule) c;
            // Values are compared by their toString forms, so a Long 5 and a literal that
            // converted to "5" count as equal.
            return myKey.equals(rule.myKey) && myValue.toString().equals(rule.myValue.toString())
                    && myOperation == rule.myOperation && canIgnoreCase == rule.canIgnoreCase;
        }
        return false;
    }

    /**
     * @param spaces Indentation level, not used by this node.
     * @return Description of this rule.
     */
    public String toString(int spaces){
        String val = "<Key=" + myKey + ">";
        // An operation code missing from this switch adds no operator text, so the key is followed
        // directly by the value.
        switch(myOperation){
            case fEventRuleConstants.Equals:
            val += " == ";
            break;
            case fEventRuleConstants.GtrThan:
            val += " > ";
            break;
            case fEventRuleConstants.GtrEqual:
            val += " >= ";
            break;
            case fEventRuleConstants.LessThan:
            val += " < ";
            break;
            case fEventRuleConstants.LessEqual:
            val += " <= ";
            break;
            case fEventRuleConstants.NotEqual:
            val += " != ";
            break;
            case fEventRuleConstants.StartsWith:
            val += " StartsWith ";
            break;
            case fEventRuleConstants.Contains:
            val += " Contains ";
            break;
            case fEventRuleConstants.EndsWith:
            val += " EndsWith ";
            break;
        }
        // Shows the stored form of the value: either a literal without delimiters, which may be
        // upper-cased, or a field name.
        val += "[" + myValue + "]";
        if ( canIgnoreCase){
            val += "[ignore case]";
        }
        val += "\n";
        return val;
    }
}
