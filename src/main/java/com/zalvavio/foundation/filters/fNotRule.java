package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/** 
 * Use this class encapulate a rule that is combined with a NOT (!) operator
 */
public class fNotRule extends fEventRule
{
	/**
	 * The inner rule is given only the dictionary, so the channel name and payload are not
	 * available to it.
	 */
	private fRule myRule;
	fNotRule(fRule r)
	{
		myRule = r;
	}
    /**
     * {@inheritDoc}
     */
	public boolean isMatch(String key, fEventDictionary dict, byte[] data)
	{
		return !myRule.isMatch(dict);
	}
    /**
     * {@inheritDoc}
     */
	public boolean compareTo(fRule rule)
	{	
		// NOT rules never compare equal, even to themselves.
		return false;
	}
}
