/*
 * Matches a dictionary field that holds a comma-separated list. Each item is trimmed and compared
 * with myValue using the operator code, and the loop stops at the first item that matches.
 * Negation is applied to the overall result. With ignoreCase, both the stored value and the field
 * are uppercased before comparing.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.StringTokenizer;

final class fEventCSVRule extends fEventRule
{

	private String myKey;
	private String myValue;
	private int myOperation;
	private boolean canIgnoreCase;
	private boolean doNegate;

	public fEventCSVRule(String key, String value, int operation,
			boolean ignoreCase, boolean negate)
	{
		myKey = key;
		myValue = value;
		myOperation = operation;
		doNegate = negate;
		canIgnoreCase = ignoreCase;
		// Uppercasing at construction means compareTo compares the uppercased forms.
		if (canIgnoreCase)
		{
			myValue = myValue.toUpperCase();
		}
	}

	@Override
	public boolean compareTo(fRule rule)
	{
		if (rule instanceof fEventCSVRule)
		{
			fEventCSVRule hr = (fEventCSVRule) rule;
			if (myKey.compareTo(hr.myKey) == 0)
			{
				if (myValue.compareTo(hr.myValue) == 0)
				{
					if (myOperation == hr.myOperation)
					{
						if (canIgnoreCase == hr.canIgnoreCase)
							return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public boolean isMatch(String key, fEventDictionary dict, byte[] data)
	{
		// A missing dictionary matches without negation being applied.
		if (dict == null)
			return true;
		String val = dict.getString(myKey);

		boolean match = false;
		// A missing field leaves match false, so a negated rule matches it.
		if (val != null)
		{
			if (canIgnoreCase)
				val = val.toUpperCase();

			// StringTokenizer drops empty items: "a,,b" gives "a" and "b", and ",," gives none, so
			// nothing matches.
			StringTokenizer st = new StringTokenizer(val, ",");
			while (st.hasMoreElements() && !match)
			{
				String value = ((String) st.nextElement()).trim();

				// Ordering operators compare text, not numbers. For "10, 9" with GtrThan "5", "10"
				// fails because '1' < '5', but "9" matches.
				switch (myOperation)
				{
				case fEventRuleConstants.GtrThan:
				{
					match = (value.compareTo(myValue) > 0);
					break;
				}
				case fEventRuleConstants.LessThan:
				{
					match = (value.compareTo(myValue) < 0);
					break;
				}
				case fEventRuleConstants.GtrEqual:
				{
					match = (value.compareTo(myValue) >= 0);
					break;
				}
				case fEventRuleConstants.LessEqual:
				{
					match = (value.compareTo(myValue) <= 0);
					break;
				}
				case fEventRuleConstants.StartsWith:
				{
					match = value.startsWith(myValue);
					break;
				}
				case fEventRuleConstants.Contains:
				{
					match = (value.indexOf(myValue) != -1);
					break;
				}
				case fEventRuleConstants.EndsWith:
				{
					match = value.endsWith(myValue);
					break;
				}
				case fEventRuleConstants.Equals:
				{
					match = value.equals(myValue);
					break;
				}
				// Matches as soon as any one item differs. For example, "a,b" != "a" is true
				// because of "b".
				case fEventRuleConstants.NotEqual:
				{
					match = !value.equals(myValue);
					break;
				}
				}

			}
		}

		if (doNegate)
			return !match;
		else
			return match;
	}

	public String toString(int tab)
	{
		String ret = "";
		ret += "<Key=" + myKey + ">";
		// Switches on literal operator codes. A code not listed adds no operator text.
		switch (myOperation)
		{
		case (13):
			ret += " > ";
			break;
		case (11):
			ret += " < ";
			break;
		case (14):
			ret += " >= ";
			break;
		case (12):
			ret += " <= ";
			break;
		case (16):
			ret += " StartsWith ";
			break;
		case (17):
			ret += " Contains ";
			break;
		case (18):
			ret += " EndsWith ";
			break;
		case (10):
			ret += " == ";
			break;
		case (15):
			ret += " != ";
			break;
		}

		ret += myValue;
		if (canIgnoreCase)
			ret += "[ignore case]";

		ret += "\n";
		return ret;
	}

}
