package com.zalvavio.foundation.filters;

/**
 * Holds Extended Filtering operators 
 *
 */
@SuppressWarnings("UnusedAssignment")
public final class fEventRuleConstants 
{
    /** Check for == */
    public static final int Equals = 10;
    /** Check for &lt; */
    public static final int LessThan = 11;
    /** Check for &lt;= */
    public static final int LessEqual = 12;
    /** Check for &gt; */
    public static final int GtrThan = 13;
    /** Check for &gt;= */
    public static final int GtrEqual = 14;
    /** Check for != */
    public static final int NotEqual = 15;
    /** Check compare starts with */
    public static final int StartsWith = 16;
    /** Check compare contains */
    public static final int Contains = 17;
    /** Check compare ends with */
    public static final int EndsWith = 18;
    /** Match ALL */
    public static final int MatchAll = 19;

    /**
     * These flags are static and shared by every rule in the JVM.
     */
    static boolean supportExtended = true;
    /**
     * Case sensitivity is read when a rule is constructed, so changing it later does not affect
     * rules that already exist.
     */
    static boolean isCaseSenstive = true;
    public static boolean isCaseSenstive() {
		return isCaseSenstive;
	}
	public static void setCaseSenstive(boolean isCaseSenstive) {
		fEventRuleConstants.isCaseSenstive = isCaseSenstive;
	}
	/**
	 * @return the supportExtended
	 */
	public static boolean canSupportExtended() {
		return supportExtended;
	}
	/**
	 * @param supportExtended the supportExtended to set
	 */
	public static void setSupportExtended(boolean supportExtended) {
		fEventRuleConstants.supportExtended = supportExtended;
	}
}
