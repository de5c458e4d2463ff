package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Compares a dictionary value with a long constant, e.g. "count >= 5". Number values of any type
 * compare by value; strings only when extended support parses them. A missing value never matches,
 * and an array matches when any element does.
 */
public final class fEventLongRule extends fEventNumericFilters
{
	private final String myKey;
	private final long myValue;
	private final int myOperation;
	private final boolean doNegate;

	/**
	 * @param key The key also known as the field name
	 * @param value The value to compare with
	 * @param operation The operation fEventRuleConstants.LessThan, GtrThan etc
	 * @param negate Whether the result of the match is negated
	 */
	public fEventLongRule(String key, Long value, int operation, boolean negate)
	{
		myKey = key;
		myValue = value.longValue();
		myOperation = operation;
		doNegate = negate;
	}

	public boolean isMatch(String topic, fEventDictionary dict, byte[] data)
	{
		if (dict == null) return true;
		Object value = convert(myKey, topic, dict, data);
		if (value == null) return false;
		boolean rv = false;
		if (value instanceof Object[])
		{
			for (Object element : (Object[]) value)
			{
				if (rv = matches(element)) break;
			}
		}
		else
		{
			rv = matches(value);
		}
		return doNegate ? !rv : rv;
	}

	private boolean matches(Object value)
	{
		if (value instanceof Double || value instanceof Float) return compare(((Number) value).doubleValue(), myValue, myOperation);
		if (value instanceof Number) return compare(((Number) value).longValue(), myValue, myOperation);
		if (value instanceof String && canSupportExtendedNumber((String) value)) return compare(Double.parseDouble((String) value), myValue, myOperation);
		return false;
	}

	/**
	 * Prints an operation code (fEventRuleConstants.Equals to NotEqual), e.g. 13 as ">".
	 */
	static String opName(int operation)
	{
		String[] names = { "==", "<", "<=", ">", ">=", "!=" };
		return (operation >= fEventRuleConstants.Equals && operation <= fEventRuleConstants.NotEqual) ? names[operation - fEventRuleConstants.Equals] : String.valueOf(operation);
	}

	/**
	 * Strings take part only with extended support, and only when they hold a number.
	 */
	static boolean canSupportExtendedNumber(String value)
	{
		if (!fEventRuleConstants.canSupportExtended()) return false;
		try
		{
			Double.parseDouble(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean compareTo(fRule rule)
	{
		if (!(rule instanceof fEventLongRule)) return false;
		fEventLongRule other = (fEventLongRule) rule;
		return myKey.equals(other.myKey) && myValue == other.myValue && myOperation == other.myOperation && doNegate == other.doNegate;
	}

	public String toString(int indent)
	{
		return (doNegate ? "<NOT>" : "") + "<Key=" + myKey + "> " + opName(myOperation) + " [" + myValue + "L]\n";
	}
}
