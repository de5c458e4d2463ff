package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * "key IS NULL" matches when the dictionary has no value for the key, "key IS NOT NULL" when it
 * has one.
 */
public final class fEventNullRule extends fEventRule
{
	private final String myKey;
	private final boolean isNot;

	/**
	 * @param key The key also known as the field name
	 * @param not true for IS NOT NULL
	 */
	public fEventNullRule(String key, boolean not)
	{
		myKey = key;
		isNot = not;
	}

	public boolean isMatch(String topic, fEventDictionary dict, byte[] data)
	{
		// Without a dictionary both IS NULL and IS NOT NULL match, as in the other rules.
		if (dict == null) return true;
		// getObject resolves dotted and indexed keys, so "a.b" IS NULL tests the nested value.
		boolean isNull = (getObject(dict, myKey) == null);
		return isNot ? !isNull : isNull;
	}

	public boolean compareTo(fRule rule)
	{
		return (rule instanceof fEventNullRule) && myKey.equals(((fEventNullRule) rule).myKey) && isNot == ((fEventNullRule) rule).isNot;
	}

	public String toString(int indent)
	{
		return "<Key=" + myKey + "> IS " + (isNot ? "NOT " : "") + "NULL\n";
	}
}
