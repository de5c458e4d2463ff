/*
 * Matches one field of an event dictionary against a value using an operator code from
 * fEventRuleConstants, optionally negated and case-insensitive. The constructor unquotes the key
 * and value with convertString and records, for each, whether it stayed unchanged. An unchanged
 * key is resolved through getObject from fEventRule, and an unchanged String value is treated as
 * the name of another dictionary entry. isMatch resolves both sides, walks arrays through
 * checkArray, and passes each pair to doCompare, which picks an fEventNumericFilters.compare
 * overload from the runtime types. Case folding also reads the static flag in fEventRuleConstants
 * at match time, so changing that flag affects existing rules.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * This class provides an implementation for the rules applied 
 * to the String data that will be interested is a match for
 * the sent field contents
 *
 */
public final class fEventStringRule extends fEventRule
{
    /**
     * Field name to resolve in the dictionary, or, when it was quoted, the unquoted literal used
     * directly as the left-hand value.
     */
    private String myKey; 
    /**
     * Right-hand value. A non-String is kept as given; a String is stored unquoted, and when it
     * had no quotes it holds a dictionary key rather than a literal.
     */
    private Object myValue; 
    /**
     * One of the operator codes from fEventRuleConstants, passed unchanged to
     * fEventNumericFilters.compare.
     */
    private int myOperation; 
    private boolean canIgnoreCase;
    private boolean doNegate;
    /**
     * True when the String value had no quotes, so isMatch replaces it with the dictionary entry
     * of that name; stays false for non-String values.
     */
    private boolean requireLookup = false;
	/**
	 * True when the key had no quotes and must be looked up; false means myKey itself is the value
	 * compared.
	 */
	private boolean doDictionaryLookup = true;
    
	/**
     * Creates a new <code>fEventStringRule</code> for String data
     * @param key The key also known as the field name
     * @param value The String value to compare
     * @param valueOf The operation LessThan, GtrThan etc
     * @param canIgnoreCase Whether case insensitivity should be used
     * @param doNegate Whether the result of the match is negated
     */
    public fEventStringRule(String key, Object value, int valueOf, boolean canIgnoreCase, boolean doNegate) throws ParseException
    {
        myKey = key;
        myValue = value;
        myOperation = valueOf;
        this.doNegate = doNegate; 
        
        this.canIgnoreCase = canIgnoreCase;
        
        // Only String values go through unquoting; numbers and other objects keep requireLookup
        // false and are compared as they are.
        if (value instanceof String)
        {
			String valueString = value.toString();
    		// The upper-cased value is overwritten below in both branches; doCompare upper-cases
    		// both sides itself.
    		if (this.canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
    		{
    	        myValue = valueString.toUpperCase();
    		}
	        // Example: "'ABC'" converts to "ABC", which differs, so it becomes a literal; "price"
	        // converts to itself, so it names another field to read at match time.
	        String converted = convertString(valueString);
	        if (converted.equals(valueString))
	        {
	        	requireLookup = true;
	        	myValue = valueString;
	        }
	        else
	        {
	        	requireLookup = false;
	        	myValue = converted;
	        }
        }
        // Same test for the key: "size" is looked up in the dictionary, while "'size'" becomes the
        // literal text size compared against the value.
        String keyString = myKey;
        String converted = convertString(keyString);
        if (converted.equals(keyString))
        {
        	doDictionaryLookup = true;
        }
        else
        {
        	doDictionaryLookup = false;
        	myKey = converted;
        }
    }
    
    /**
     * Converts an unqualified foreign event value string into a native String
     * @param foreignValue The string to be converted
     */
    protected static String convertString(String foreignValue)
    {
    	// Requires a non-empty string, since charAt(0) is read first. One leading backquote or
    	// single quote is removed, then one trailing single quote, then only the first doubled
    	// quote pair is collapsed. Example: "'it''s'" becomes "it''s'", then "it''s", then "it's".
    	String result = foreignValue;
    	if (result.charAt(0) == '`')
    	{
    		result = result.substring(1,result.length());
    	}
    	else if (result.charAt(0) == '\'')
    	{
    		result = result.substring(1,result.length());
    	}
    	if (result.charAt(result.length() - 1) == '\'')
    	{
    		result = result.substring(0,result.length() - 1);
    	}    	
    	int escapeIndex =  result.indexOf("''");
    	if (escapeIndex != -1)
    	{
    		result = result.substring(0, escapeIndex) + result.substring(escapeIndex + 1);
    	}
    	return result;
    }
	/**
	 * Returns if this rule compares to another
	 * @param c The <code>fEventStringRule to compare to</code>
	 * @return Whether the rules compares to the object
	 */
	public boolean compareTo(fRule c) 
	{
		// Rules count as the same when key, the string form of the value, operation and
		// ignore-case flag all match; the negate flag is not consulted.
		if (c instanceof fEventStringRule)
		{
			fEventStringRule rule = (fEventStringRule)c;
			if (myKey.compareTo(rule.myKey) == 0 && myValue.toString().compareTo(rule.myValue.toString()) == 0)
			{
				if (myOperation == rule.myOperation)
				{
					if (canIgnoreCase == rule.canIgnoreCase)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Returns if the dictionary is interested is a match for
	 * this rule
	 * @param key The channel name
	 * @param dict The <code>Dictionary</code> to compare
	 * @param data The message data
	 * @return Whether the <code>Dictionary</code> is a match for
	 * this rule 
	 */
	public boolean isMatch(String key, fEventDictionary dict, byte[] data) 
	{
    	// A null dictionary matches every rule, and this early return skips negation.
    	if (dict == null) return true;
    	boolean result = false;
    	
    	Object toCompare = myValue;
        // For a field-reference value, a missing entry fails the match at once, before negation,
        // so even a negated rule returns false here.
        if (requireLookup && dict != null)
        {
        	if (!dict.containsKey(myValue.toString()))
        	{
        		return false;
        	}
        	toCompare = dict.get(myValue.toString());
        }
    	Object toCheck = myKey;
        if (doDictionaryLookup)
        {
        	toCheck = getObject(dict, myKey);
        }
        // A missing left-hand field likewise returns false regardless of doNegate.
        if (toCheck == null)
        {
        	return false;
        }
		// Arrays, including those getObject builds from primitive arrays or from "name[]" paths,
		// match when any element matches.
		if (toCheck instanceof Object[])
		{
			result = checkArray(result, toCompare, (Object[])(Object[])toCheck);
		}
		else
		{
			result = doCompare(toCheck, toCompare);
		}
		
		// Negation applies only to the comparison outcome, after both sides were found.
		if (doNegate) result = !result;
    	return result;
	}
	/**
	 * Checks whether any element of the array, including nested arrays, matches
	 * @param myResult
	 * @param toCompare
	 * @param dataArray
	 * @return
	 */
	private boolean checkArray(boolean myResult, Object toCompare, Object[] dataArray) 
	{
		Object[] arrayToCheck = (Object[])dataArray;
		// The loop ends at the first matching element, so later elements are not compared;
		// myResult starts false when called from isMatch.
		for (int a = 0; !myResult && a < arrayToCheck.length; a++)
		{
			// A nested array is searched recursively unless the comparison value is itself an
			// array; in that case the nested array goes to doCompare, which returns false for an
			// Object[].
			if (arrayToCheck[a] instanceof Object[] && !(toCompare instanceof Object[]))
			{
				myResult = checkArray(myResult, toCompare, (Object[])(Object[])arrayToCheck[a]);
			}
			else
			{
				myResult = doCompare(arrayToCheck[a], toCompare);
			}
		}
		return myResult;
	}
	/**
	 * @param lval
	 * @param rval
	 * @return
	 */
	private boolean doCompare(Object lval, Object rval)
	{		
		// The left-hand runtime type picks the branch and the right-hand type picks the overload;
		// any pairing not listed, such as a Boolean on either side, falls through to false.
		if (lval instanceof String)
		{
			String data = (String)lval;
			String comparision = rval.toString();
			// Both sides are upper-cased at compare time, so "abc" is compared as "ABC" when
			// either the rule or the global flag asks for case-insensitivity.
			if (canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
			{
				data = data.toUpperCase();
				comparision = comparision.toUpperCase();
			}
			return fEventNumericFilters.compare(data, comparision, myOperation);
		}
		else if (lval instanceof Character)
		{
			// Characters are compared as one-character strings, without case folding.
			String data = String.valueOf(lval);
			String comparision = String.valueOf(rval);
			return fEventNumericFilters.compare(data, comparision, myOperation);
		}
		else if (lval instanceof Double)
		{
			double data = ((Double)lval).doubleValue();
			if (rval instanceof Double)
			{
				double comparision = ((Double)rval).doubleValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Long)
			{
				long comparision = ((Long)rval).longValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Float)
			{
				float comparision = ((Float)rval).floatValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Integer)
			{
				int comparision = ((Integer)rval).intValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Short)
			{
				short comparision = ((Short)rval).shortValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof String)
			{
				// When the comparison value is a String, the number is turned into its string
				// form, so a Double 3.0 against "3" compares the text "3.0" with "3".
				String comparision = rval.toString();
				return fEventNumericFilters.compare(lval.toString(), comparision, myOperation);
			}
		}
		else if (lval instanceof Long)
		{
			long data = ((Long)lval).longValue();
			if (rval instanceof Double)
			{
				double comparision = ((Double)rval).doubleValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Long)
			{
				long comparision = ((Long)rval).longValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Float)
			{
				float comparision = ((Float)rval).floatValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Integer)
			{
				int comparision = ((Integer)rval).intValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Short)
			{
				short comparision = ((Short)rval).shortValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof String)
			{
				String comparision = rval.toString();
				return fEventNumericFilters.compare(lval.toString(), comparision, myOperation);
			}
			
		}
		else if (lval instanceof Integer)
		{
			int data = ((Integer)lval).intValue();
			if (rval instanceof Double)
			{
				double comparision = ((Double)rval).doubleValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Long)
			{
				long comparision = ((Long)rval).longValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Integer)
			{
				int comparision = ((Integer)rval).intValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Float)
			{
				float comparision = ((Float)rval).floatValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Short)
			{
				short comparision = ((Short)rval).shortValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof String)
			{
				String comparision = rval.toString();
				return fEventNumericFilters.compare(lval.toString(), comparision, myOperation);
			}
			
		}
		else if (lval instanceof Short)
		{
			short data = ((Short)lval).shortValue();
			if (rval instanceof Double)
			{
				double comparision = ((Double)rval).doubleValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Long)
			{
				long comparision = ((Long)rval).longValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Integer)
			{
				int comparision = ((Integer)rval).intValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Float)
			{
				float comparision = ((Float)rval).floatValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Short)
			{
				short comparision = ((Short)rval).shortValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof String)
			{
				String comparision = rval.toString();
				return fEventNumericFilters.compare(lval.toString(), comparision, myOperation);
			}
			
		}
		else if (lval instanceof Float)
		{
			float data = ((Float)lval).floatValue();
			if (rval instanceof Double)
			{
				double comparision = ((Double)rval).doubleValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Float)
			{
				float comparision = ((Float)rval).floatValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Long)
			{
				long comparision = ((Long)rval).longValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Integer)
			{
				int comparision = ((Integer)rval).intValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof Short)
			{
				short comparision = ((Short)rval).shortValue();
				return fEventNumericFilters.compare(data, comparision, myOperation);
			}
			else if (rval instanceof String)
			{
				String comparision = rval.toString();
				return fEventNumericFilters.compare(lval.toString(), comparision, myOperation);
			}
			
		}
		// Reached only when the pair of types matched none of the branches above.
		return false;
	}
    /**
     * {@inheritDoc}
     */
    public String toString(int indent) 
    {
        // Example output: "<Key=price> >= [10][ignore case]" followed by a newline. MatchAll and
        // unknown codes add no operator text between key and value.
        String result = "<Key="+myKey+">";
        switch(myOperation)
        {
        case fEventRuleConstants.Equals:
            result+=" == ";
            break;
        case fEventRuleConstants.LessThan:
            result+=" < ";
            break;
        case fEventRuleConstants.LessEqual:
            result+=" <= ";
            break;
        case fEventRuleConstants.GtrThan:
            result+=" > ";
            break;
        case fEventRuleConstants.GtrEqual:
            result+=" >= ";
            break;
        case fEventRuleConstants.NotEqual:
            result+=" != ";
            break;
        case fEventRuleConstants.StartsWith:
            result+=" StartsWith ";
            break;
        case fEventRuleConstants.Contains:
            result+=" Contains ";
            break;
        case fEventRuleConstants.EndsWith:
            result+=" EndsWith ";
            break;
        default:
            break;
        }
        result+="["+myValue+"]";
        if (canIgnoreCase)
        {
            result+="[ignore case]";
        }
        result+="\n";
        return result;
    }
}
