package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * "key [NOT] IN ('a', 'b', other)" matches when the value of the key equals one of the list, as
 * text. Quoted entries are literals; unquoted ones are keys looked up in the same dictionary. A
 * missing value never matches, and an array value matches when any element does.
 */
public final class fEventInRule extends fEventRule
{
	private final String myKey;
	private final List<Object> myValues = new ArrayList<Object>();
	private final List<Boolean> isLiteral = new ArrayList<Boolean>();
	private final boolean canIgnoreCase;
	private final boolean doNegate;

	/**
	 * @param key The key also known as the field name
	 * @param values The list entries, the first one on top of the stack
	 * @param ignoreCase Whether case insensitivity should be used
	 * @param negate true for NOT IN
	 */
	public fEventInRule(String key, Stack values, boolean ignoreCase, boolean negate)
	{
		myKey = key;
		canIgnoreCase = ignoreCase;
		doNegate = negate;
		// Walking from the top of the stack down stores the entries in list order. myValues and
		// isLiteral stay aligned by index.
		for (int i = values.size() - 1; i >= 0; i--)
		{
			Object value = values.get(i);
			// A String counts as a literal only when convertString changes it. Every other entry,
			// including any non-String, is resolved through convert at match time.
			boolean literal = (value instanceof String) && !fEventStringRule.convertString((String) value).equals(value);
			myValues.add(literal ? fEventStringRule.convertString((String) value) : value);
			isLiteral.add(literal);
		}
	}

	public boolean isMatch(String topic, fEventDictionary dict, byte[] data)
	{
		if (dict == null) return true;
		Object target = getObject(dict, myKey);
		// A missing value returns false before negation is applied, so NOT IN also fails.
		if (target == null) return false;
		boolean rv = false;
		Object[] targets = (target instanceof Object[]) ? (Object[]) target : new Object[] { target };
		for (int i = 0; !rv && i < myValues.size(); i++)
		{
			Object value = isLiteral.get(i) ? myValues.get(i) : fEventNumericFilters.convert(myValues.get(i), topic, dict, data);
			for (int j = 0; !rv && value != null && j < targets.length; j++)
			{
				// Both sides are compared as text, so Integer 5 equals '5' but Double 5.0 does
				// not.
				rv = (targets[j] != null) && equal(targets[j].toString(), value.toString());
			}
		}
		return doNegate ? !rv : rv;
	}

	private boolean equal(String a, String b)
	{
		return (canIgnoreCase || !fEventRuleConstants.isCaseSenstive()) ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public boolean compareTo(fRule rule)
	{
		if (!(rule instanceof fEventInRule)) return false;
		fEventInRule other = (fEventInRule) rule;
		return myKey.equals(other.myKey) && myValues.equals(other.myValues) && canIgnoreCase == other.canIgnoreCase && doNegate == other.doNegate;
	}

	public String toString(int indent)
	{
		return (doNegate ? "<NOT>" : "") + "<Key=" + myKey + "> IN " + myValues + (canIgnoreCase ? "[ignore case]" : "") + "\n";
	}
}
