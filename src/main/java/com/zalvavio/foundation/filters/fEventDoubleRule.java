package com.zalvavio.foundation.filters;

/**
 * Compares a dictionary value with a double constant, e.g. "price < 2.5". Number values of any type
 * compare by value; strings only when extended support parses them. A missing value never matches,
 * and an array matches when any element does.
 */
public final class fEventDoubleRule extends fEventNumericFilters
{
	private final double myValue;

	/**
	 * @param key The key also known as the field name
	 * @param value The value to compare with
	 * @param operation The operation fEventRuleConstants.LessThan, GtrThan etc
	 * @param negate Whether the result of the match is negated
	 */
	public fEventDoubleRule(String key, Double value, int operation, boolean negate)
	{
		super(key, operation, negate);
		myValue = value.doubleValue();
	}

	boolean matches(Object value)
	{
		if (value instanceof Double || value instanceof Float) return compare(((Number) value).doubleValue(), myValue, myOperation);
		// Other Number types go through longValue, so a BigDecimal of 2.7 compares as 2.
		if (value instanceof Number) return compare(((Number) value).longValue(), myValue, myOperation);
		if (value instanceof String && canSupportExtendedNumber((String) value)) return compare(Double.parseDouble((String) value), myValue, myOperation);
		return false;
	}

	public boolean compareTo(fRule rule)
	{
		if (!(rule instanceof fEventDoubleRule)) return false;
		fEventDoubleRule other = (fEventDoubleRule) rule;
		// This compares doubles with ==, so a rule built with NaN never equals another rule, not
		// even itself.
		return myKey.equals(other.myKey) && myValue == other.myValue && myOperation == other.myOperation && doNegate == other.doNegate;
	}

	public String toString(int indent)
	{
		return (doNegate ? "<NOT>" : "") + "<Key=" + myKey + "> " + opName(myOperation) + " [" + myValue + "]\n";
	}
}
