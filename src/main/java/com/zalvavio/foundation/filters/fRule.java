package com.zalvavio.foundation.filters;

/**
 * Basic interface to implement to apply rules against a <code>fDictionary</code>
 *
 */
public interface fRule 
{
	/**
	 * Returns if the object is interested is a match for
	 * this rule
	 * @param dict The <code>fDictionary</code> to compare
	 * @return Whether the <code>fDictionary</code> is a match for
	 * this rule 
	 */
	public boolean isMatch(Object dict);
	/**
	 * Returns if this rule compares to another
	 * @param rule The <code>fRule to compare to</code>
	 * @return Whether the rules compares to the <code>fRule</code>
	 */
	public boolean compareTo(fRule rule);
	/**
     * Returns the human readable representation of this rule
     * @param indent The indent level to use
     * @return The human readable representation of this rule
     */
    public String toString(int indent);
}
