package com.zalvavio.foundation.filters;

/**
 * This class defines constants that are used by the filter rules.
 */
public final class fEventRuleConstants {
  /**
   * Equals comparison rule.
   */
  public static final int Equals = 10;
  
  /**
   * Less than comparison rule.
   */
  public static final int LessThan = 11;
 
  /**
   * Less than or equals comparison rule.
   */
  public static final int LessEqual = 12;
  
  /**
   * Greater than comparison rule.
   */
  public static final int GtrThan = 13;
  
  /**
   * Greater than or equals comparison rule.
   */
  public static final int GtrEqual = 14;
  
  /**
   * Not equals comparison rule.
   */
  public static final int NotEqual = 15;
  
  /**
   * Starts with comparison rule.
   */
  public static final int StartsWith = 16;
  
  /**
   * Contains comparison rule.
   */
  public static final int Contains = 17;
  
  /**
   * Ends with comparison rule.
   */
  public static final int EndsWith = 18;
  
  /**
   * Matches anything.
   */
  public static final int MatchAll = 19;
  
  /**
   * Matches a single character.
   */
  public static final int MatchSingle = 20;
  
  //Whether extended operators are enabled
  static boolean supportExtended = true;
	
  //Is the filter case sensitivity
  static boolean  isCaseSenstive = true; 

  public static boolean isCaseSenstive() {
    return isCaseSenstive;
  }
  
  /**
   * This static flag is shared by every rule, so a change applies to all filters at once. Like
   * rules lowercase their pattern when built, so rules built earlier keep that form.
   */
  public static void setCaseSenstive(boolean isSensitive) {
    isCaseSenstive = isSensitive;
  }


  /*******************************************
   * Used to determine if the extended operators are enabled or otherwise
   * *****************************************/

  public static boolean canSupportExtended() {
    return supportExtended;
  }
  
  /**
   * This flag is also global. convertToDouble and convertToLong read it to decide whether strings
   * are parsed as numbers.
   */
  public static void setSupportExtended(boolean ext) {
    supportExtended = ext;
  }

}//end fEventRuleConstants
