package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Matches when the boolean field myKey equals myValue. An array field matches if any element
 * equals it.
 */
final public class fEventBooleanRule extends fEventRule
{
	private String myKey;
	private boolean myValue;
	private boolean doNegate;
	public fEventBooleanRule(String key, boolean value, boolean negate)
	{
		myKey = key;
		myValue = value;
		doNegate = negate;
	}

	@Override
	public boolean compareTo(fRule rule)
	{
		if (rule instanceof fEventBooleanRule)
		{
			fEventBooleanRule hr = (fEventBooleanRule) rule;

			if (myKey.compareTo(hr.myKey) == 0)
			{
				if (myValue == hr.myValue)
					return true;
			}
		}

		return false;
	}

	/**
	 * A null dictionary matches. Negation applies to a scalar Boolean and to an array field alike.
	 * A missing field is false, even when negated.
	 */
	@Override
	public boolean isMatch(String key, fEventDictionary dict, byte[] data)
	{
		boolean match = false;

		if (dict == null)
			return true;
		Object r = null;
		r = getBoolean(dict, myKey);

		if (r == null)
			return false;

		if (r instanceof Object[])
		{
			Object[] vals = (Object[]) r;
			int i = 0;
			while (!match && i < vals.length)
			{
				// A null element, such as a nested dictionary without the field, does not match.
				match = Boolean.valueOf(myValue).equals(vals[i]);
				i++;
			}
		}
		else if (r instanceof Boolean)
		{
			match = r.equals(myValue);
		}

		if (doNegate)
			return !match;
		return match;
	}

	public String toString(int tab)
	{
		return "";
	}

}
