package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.Arrays;
import java.util.Vector;

/**
 * internal rule for to support LIKE operator
 */
public final class fEventLikeRule extends fEventRule
{ 
  private Object myKey;
  private boolean canIgnoreCase;
  private Vector<SearchRules> myWildcardRules;
  private String myValue;
  private boolean doNegate;
  private final char myEscapeChar;
  
  /**
   * the LikeRule class determines the value of the incoming message and calls the required action
   * @param inKey - the incoming data key such as JMS_TYPE 
   * @param inValue - the incoming value to test against
   * @param decompose - flag to specify whether the incoming value should be converted to lowercase
   * @param not - specifies whether the requested action should be retured or negated
   */
  public fEventLikeRule (String inKey, String inValue, boolean decompose, boolean not) 
  {
      // The Java literal "'\\'" is the three characters quote, backslash, quote, so the default
      // escape character is a backslash.
      this(inKey, inValue, "'\\'", decompose, not);
  }
  
  /**
   * the LikeRule class determines the value of the incoming message and calls the required action
   * @param inKey - the incoming data key such as JMS_TYPE 
   * @param inValue - the incoming value to test against
   * @param escapeStr - the Escape char associated with the filter, should be in format - ''\', the invalid escape character is escape with a single letter eg 'X' will output the character X 
   * @param decompose - flag to specify whether the incoming value should be converted to lowercase
   * @param not - specifies whether the requested action should be retured or negated
   */
  public fEventLikeRule (String inKey, String inValue, String escapeStr, boolean decompose, boolean not) 
  {
     super();
     myKey = inKey;  
     myValue = fEventStringRule.convertString(inValue);
     // Only the character at index 1 is used, so escapeStr needs at least two characters. "'X'"
     // makes X the escape character.
     this.myEscapeChar = escapeStr.charAt(1);
     canIgnoreCase = decompose;
     doNegate = not;
     myWildcardRules = new Vector<SearchRules>();
     
     // The pattern is lowercased only here, under the same condition doCompare uses for message
     // values. Rules built before the global case setting changes keep the pattern in the form it
     // had when built.
     if(canIgnoreCase || !fEventRuleConstants.isCaseSenstive())
         myValue = myValue.toLowerCase();
     
     // Parsing must run last because it reads myEscapeChar and the final, possibly lowercased,
     // myValue.
     parseValue(myValue);  
  }
  
  /**
   * the LikeRule class determines the value of the incoming message and calls the required action (this method supports functions)
   * @param inKey - the incoming data key such as JMS_TYPE 
   * @param inValue - the incoming value to test against
   * @param decompose - flag to specify whether the incoming value should be converted to lowercase
   * @param not - specifies whether the requested action should be retured or negated
   */
  public fEventLikeRule (Object inKey, String inValue, boolean decompose, boolean not) 
  {
      this(inKey, inValue, "'\\'", decompose, not);
  }
  
  /**
   * the LikeRule class determines the value of the incoming message and calls the required action (this method supports functions)
   * @param inKey - the incoming data key such as JMS_TYPE 
   * @param inValue - the incoming value to test against
   * @param escapeStr - the Escape char associated with the filter, should be in format - ''\', the invalid escape character is escape with a single letter eg 'X' will output the character X 
   * @param decompose - flag to specify whether the incoming value should be converted to lowercase
   * @param not - specifies whether the requested action should be retured or negated
   */
  public fEventLikeRule (Object inKey, String inValue, String escapeStr, boolean decompose, boolean not) 
  {
      super();
      myKey = inKey;    
      // The first and last characters are dropped as enclosing quotes, so "'ab%'" becomes "ab%". A
      // value shorter than two characters makes substring throw.
      myValue = inValue.substring(1,inValue.length() -1);
      this.myEscapeChar = escapeStr.charAt(1);
      canIgnoreCase = decompose;
      doNegate = not;
      myWildcardRules = new Vector<SearchRules>();

      if(canIgnoreCase || !fEventRuleConstants.isCaseSenstive())
          myValue = myValue.toLowerCase();
      
      parseValue(myValue);      
  }
  
  @Override
  public boolean isMatch(String topicName, fEventDictionary dic, byte[] headerdata)
  {  
	// Without a dictionary the rule passes, and doNegate is not applied.
	if (dic == null) return true;

    Object result = null;
    
	//If we have a key that is an fOperation we need to get the value that the fOperation comes back with
    if (myKey instanceof fOperation)
    {
        result = ((fOperation) myKey).getValue(topicName, dic, headerdata);
    }
    //Probably got a field name in the key
    else
    {
        result = fEventRule.getObject(dic, (String)myKey);
    }
    
    // A missing value fails even for NOT LIKE, because negation is applied only inside doCompare.
    if (result == null)
    {
      return false;
    }
    else
    {
      boolean match = false;
      
      /* 
       * If the returned object is an array then we need to cycle all valid values in the array, 
       * or when one of them matches we return true.
       */
      if (result instanceof Object[])
      {
        // Each element is compared separately and negated separately. With doNegate, an array
        // passes when any one element fails the pattern. An empty array gives false.
        Object[] array = (Object[]) result;
        
        int i = 0;
        while (!(match) && i < array.length)
        {
          match = doCompare(array[i].toString());
          i++;
        }
      }
      else
      {
        match = doCompare(result.toString());
      }
      
      return match;
    }
  }


  /**
   * Rules run in parse order over a shrinking value. StartsWith and Contains hand on only the text
   * after their match. Example: "ab%cd%ef" parses to StartsWith "ab", Contains "cd", EndsWith
   * "ef". The value "abxcdyef" is cut to "xcdyef", then to "yef", which ends with "ef", so it
   * matches. The loop stops at the first failing rule.
   */
  private boolean doCompare(String searchValue)
  {
    boolean result = false;
    String currentValue = searchValue;
    
    if (currentValue != null)
    {
      // This uses the same condition as the constructor, so both sides are lowercased or neither
      // is.
      if(canIgnoreCase || !fEventRuleConstants.isCaseSenstive())
          currentValue = currentValue.toLowerCase();

      result = true;
      for(int i=0; result && (i<myWildcardRules.size()); ++i)
      {
        SearchRules sr = myWildcardRules.elementAt(i);
        switch(sr.getAction())
        {
          case fEventRuleConstants.Equals:
            result = equals(currentValue, sr);
            break;
          case fEventRuleConstants.StartsWith:
            currentValue = startsWith(currentValue, sr);
            if (currentValue == null)
            {
              result = false;       
            }
            break;
          case fEventRuleConstants.Contains:
            currentValue = contains(currentValue, sr);
            if (currentValue == null)
            {
              result = false;            
            }
            break;            
          case fEventRuleConstants.EndsWith:
            result = endsWith(currentValue, sr);
            break;
          // MatchAll accepts any remainder, including an empty one.
          case fEventRuleConstants.MatchAll:
            break;
          // MatchSingle is only built when the whole pattern is "_", so the entire value must be
          // exactly one character.
          case fEventRuleConstants.MatchSingle:
            result = (currentValue.length() == 1);
            break;                        
        }
      }
    }
    
    // Negation covers every outcome here, so a null value gives true for NOT LIKE.
    if (doNegate)
    {
      result = !result;
    }
    return result;
  }
  
  /**
   * Rules compare equal when they test the same key against the same pattern the same way.
   */
  public boolean compareTo(fRule rule)
  {
    if (!(rule instanceof fEventLikeRule)) return false;
    fEventLikeRule other = (fEventLikeRule) rule;
    return myKey.equals(other.myKey) && myValue.equals(other.myValue) && myEscapeChar == other.myEscapeChar
        && canIgnoreCase == other.canIgnoreCase && doNegate == other.doNegate;
  }

  @Override
  public String toString(int indent)
  { 
    StringBuilder sb = new StringBuilder("");
    if(this.doNegate)sb.append("<NOT>");
    sb.append("<Key=").append(myKey).append("> Like ").append(myValue);
    if(this.canIgnoreCase) sb.append("[ignore case]");
    sb.append("\n");
    for(int i=0; i<this.myWildcardRules.size(); ++i)
    {
      SearchRules sr = this.myWildcardRules.elementAt(i);
      switch(sr.getAction())
      {
        case fEventRuleConstants.Equals:
          sb.append("Equals " + sr.getString());
          break;
        case fEventRuleConstants.StartsWith:
          sb.append("Starts ").append(sr.getString());
          break;
        case fEventRuleConstants.Contains:
          sb.append("Contains ").append(sr.getString());;
          break;        
        case fEventRuleConstants.EndsWith:
          sb.append("Ends ").append(sr.getString());;
          break;
        case fEventRuleConstants.MatchAll:
          sb.append("MatchAll");
          break;
        case fEventRuleConstants.MatchSingle:
          sb.append("MatchSingle");
          break;
      }
      sb.append("\n");
    }
    return sb.toString();
  }
  
  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  
  private class EscapeCharData
  {
      private final boolean[] escapeCharacterIndexList;
      private final String filteredValue;
      
    /**
     * Each escape character that stands before '%', '_' or a backslash is removed, and the
     * position of the escaped character in the filtered string is flagged. With escape '\',
     * "a\_b%" becomes "a_b%" with position 1 flagged, so that '_' is compared literally. The flag
     * array has one entry per character of the unfiltered string, so "a\_b%" gives 5.
     */
    public EscapeCharData(String strEscape, char escapeCharacter)
    {
        StringBuilder tempStr = new StringBuilder(strEscape);
        //Position of the first escape character
        int currentIndex = strEscape.indexOf(escapeCharacter);
        //The array covers every position of the unfiltered string, e.g myFilter like ^__\_B
        final boolean[] escapeCharIndexList = new boolean[strEscape.length()];

        if(currentIndex == -1)
        {
            escapeCharacterIndexList = escapeCharIndexList;
            filteredValue = strEscape;
        }
        else
        {
            // An escape character in the last position has nothing after it and stays in the
            // string as a literal. So does an escape character before any other character.
            while((currentIndex >= 0) && (currentIndex < tempStr.length()-1))
            {
                //Only an escape character in front of a wildcard or a backslash is removed
                if((tempStr.charAt(currentIndex+1)) == '%' || (tempStr.charAt(currentIndex+1) == '_') || (tempStr.charAt(currentIndex+1)) == '\\')
                {
                    //Delete the escape character
                    tempStr.deleteCharAt(currentIndex);
                    //Add that string position to the list to be excluded
                    escapeCharIndexList[currentIndex] = true;
                }
                // Searching from currentIndex+1 skips the character just escaped. Two backslashes
                // followed by '%' therefore leave one literal backslash and an unescaped '%'.
                currentIndex = tempStr.indexOf(String.valueOf(escapeCharacter), currentIndex+1);

            }
            escapeCharacterIndexList = escapeCharIndexList;
            filteredValue = tempStr.toString();
        }
    }//end EscapeCharData Constructor
    
    /**
     * Returns back the list of the string element positions that need to be escaped
     * @return  A list of positions in the string that need to be escaped (we store items to be escaped)
     */
    public boolean[] getEscapeCharacterIndexList()
    {
        return escapeCharacterIndexList;
    }
    /**
     * Will return back the Filtered String in the like rule stripped of all legible escapecharacters
     * @return The strings that has been adjusted to strip all intended escape characters
     */
    public String getFilteredValue()
    {
        return filteredValue;
    }
  }//end EscapeCharData class
  
  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  
  public final class SearchRules
  {
    private final int myAction;
    private final String myString;
    private final boolean[] escCharIndexList;
    
    /**
     * This Class will store each search criteria that needs to be evaluated in 
     * order to achieve the LIKE filter
     * @param action The like criteria to apply to the filter
     * @param strVal The value that will be modified using the like criteria
     * @param escCharIndexList The list of characters in the strVal that contain the escape characters
     */
    public SearchRules(int action, String strVal, boolean[] escCharIndexList)
    {
        // The array is kept by reference. Several rules from one pattern can hold the same array,
        // so it must not be changed after construction.
        this.escCharIndexList = escCharIndexList;
        myString = strVal;
        myAction = action;
    }
    
    public final int getAction()
    {
        return myAction;
    }
    
    public final String getString()
    {
        return myString;
    }
    
    public final boolean[] getEscCharIndexesList()
    {    	
    	return escCharIndexList ;
    }
  }//end SearchRules class
  
  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  
  /**
   * checks if the target string starts with the search string of the given rule.
   * Will return the next section of the string or null if it does not start with
   * @param target target string to search
   * @return part of the target string which is after the specified search string of null if doesnt start with.
   */
  private String startsWith(String target, SearchRules rule)
  {
    try
    {
      String searchstring = rule.getString();
      
      //cannot start with value of search string length is larger than target length
      if(searchstring.length() > target.length())
        return null;
      
      //return null if the target does not start with the search string
      if(!compareStrings(searchstring, target.substring(0, searchstring.length()), rule.getEscCharIndexesList()))
        return null;
      
      //return remainder of target
      return target.substring(searchstring.length());
    }
    catch (Exception e)
    {
      // Any exception counts as no match.
      return null;
    }    
  }  
  
  /**
   * checks if the target string ends with the search string of the given rule.
   * @param target target string to search
   * @return true if the target ends with the search string, false otherwise
   */
  private boolean endsWith(String target, SearchRules rule)
  {        
    try
    {
      String searchstring = rule.getString();
      //cannot end with value of search string length is larger than target length
      if(searchstring.length() > target.length())
        return false;        
      
      return compareStrings(searchstring, target.substring(target.length() - searchstring.length()), rule.getEscCharIndexesList());
    }
    catch (Exception e)
    {
      return false;
    }    
  } 
  
  /**
   * checks if the target string contains the search string of the given rule.
   * @param target target string to search
   * @return everything after the search string and null if search string not found
   */
  private String contains(String target, SearchRules rule)
  {
    try
    {
      // The part before the first '_' is located with indexOf, ignoring escape flags. The full
      // rule string is then checked at that spot, with '_' matching any one character. For "a_c"
      // in "xabdabc", "a" is found at 1 and "abd" fails. The search resumes on "bdabc", finds
      // "abc" and returns "" as the remainder.
      String searchString = rule.getString();
      
      //only the part before the first underscore is used to locate a candidate position
      int underScoreIndex = searchString.indexOf("_");
      if(underScoreIndex!=-1)
    	  searchString = searchString.substring(0, underScoreIndex);

      boolean contained = false;
      int containsIndex = target.indexOf(searchString);

      if(containsIndex!=-1)contained=true;
      
      //verify the full search string at the candidate position, honouring the escaped characters;
      //if it does not match, search again further on in the target
      if(contained)
      {
        // A candidate that runs past the end of the target makes substring throw, and the catch
        // below turns that into null.
        if(compareStrings(rule.getString(), target.substring(containsIndex, containsIndex+rule.getString().length()), rule.getEscCharIndexesList()))
        {
	        int matchIndex = containsIndex + rule.getString().length();
	        if (matchIndex > target.length()) return "";
	        return target.substring(matchIndex);
        }
        else
        {
          // When the rule has an '_', the search resumes underScoreIndex characters past the
          // candidate and never at index 0, so each retry works on a shorter target.
          int tempIndex = containsIndex + underScoreIndex;
          tempIndex = (tempIndex ==0)? ++tempIndex: tempIndex;
          return contains(target.substring(tempIndex), rule);
        }
      }
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * checks if the target string is the same as the search string of the given rule.
   * @param target target string to search
   * @return true if the strings are the same
   */
  private boolean equals(String target, SearchRules rule)
  { return compareStrings(rule.getString(), target, rule.getEscCharIndexesList());
  }
  
  /**
   * this method will use the escape characters to determine how a string match needs to take place
   * where any statements used during the check do not apply.
   * @param searchstring - The string to search
   * @param target - The searchable string
   * @param escIndexes - the list of character positions that are considered escaped characters
   * @return - true if the target matches the searchable string
   */
  private boolean compareStrings(String searchstring, String target, boolean[] escIndexes)
  { return compareStrings(searchstring, target, escIndexes, 0);
  }
  
  /**
   * Recurrisive comparison that ignores escape characters
   * @param searchstring - The string to search
   * @param target - The target that will be matched
   * @param escIndexes - the list of character positions that are considered escaped characters
   * @param iPos - the position in the string to start the iteration
   * @return - true as and when a match of the string is detected
   */
  private boolean compareStrings(String searchstring, String target, boolean[] escIndexes, int iPos)
  {
      // Lengths must match exactly. The text between unflagged wildcards is compared region by
      // region, and each wildcard position itself is skipped. So "a_c" matches "abc" and "axc" but
      // not "ab", while flagged positions are compared literally.
      try
    {
    	if(searchstring.length() != target.length())return false;

        //Get the next position of the next un-escaped
        int unEscIndex = getNextUnescapedIndex(searchstring, escIndexes, iPos);
        if(unEscIndex != -1)
        {
            if(searchstring.regionMatches(iPos, target, iPos, unEscIndex - iPos))
                return compareStrings(searchstring, target, escIndexes, unEscIndex+1);
            return false;
        }
        else
        {
            //Compare the strings to the end 
            return searchstring.regionMatches(iPos, target, iPos, searchstring.length() - iPos);
        }
    }
    catch (Exception e)
    {
      // Any exception counts as a mismatch.
      return false;
    }
  }//end compareStrings()
  
  /**
   * Will return the next open char element of the string, the LIKE comaparison wuill be run against
   * in order to determine whether a legitimate wildcard comparison is needed or it is just a find and replace of characters
   * @param strSearchString - The string to search
   * @param escIndexes - The list of escape character indexes in the search string
   * @param iStartPos - The current index to start searching from - will trim back to this
   * @return The next char position in the searchstring whose value is a legal wildcard character
   */
  private int getNextUnescapedIndex(String strSearchString, boolean[] escIndexes, int iStartPos)
  {
      // '_' positions are searched first and '%' only once no '_' is left, so the result is not
      // always the lowest wildcard position. It returns -1 when none remains.
      boolean flag = true;
      int nextIndex = iStartPos;
      
      while(nextIndex > -1)
      {
          if(flag)
              nextIndex = strSearchString.indexOf("_", nextIndex);
          else
              nextIndex = strSearchString.indexOf("%", nextIndex);
          
          if(flag && nextIndex == -1)
          {
              flag = false;
              nextIndex = strSearchString.indexOf("%", iStartPos);
          }
          
          if(nextIndex != -1)
          {
              if(!escIndexes[nextIndex])
                  return nextIndex;
              else
                  nextIndex++;
          }
      }
      return nextIndex;
  }
  
  /**
   * splits the string into the constiuent wildcards and puts them into a vector
   */
  private void parseValue(String inString)
  {
      // Escapes are stripped first so the split below works on the filtered string and its
      // matching flag array.
      EscapeCharData escData = new EscapeCharData(inString, myEscapeChar);
      parseValue(escData.getFilteredValue(), escData.getEscapeCharacterIndexList());
  }
  
  /**
   * splits the string into the constiuent wildcards and puts them into a vector, the escape
   * characters have already been processed
   */
  private void parseValue(String inString, boolean[] escIndexes)
  {
    int length = inString.length();
    
    //single char match as only wildcard so just add to vector and return
    if((length == 1) && myWildcardRules.isEmpty())
    {
        //Single Match
        if(inString.compareTo("%") == 0)
        {
            // A lone '%' or '_' is special only as the entire pattern. A one-character remainder
            // left by the recursion falls through to the general split.
            myWildcardRules.addElement(new SearchRules(fEventRuleConstants.MatchAll, "", escIndexes));
            return;
        }
        else if(inString.compareTo("_") == 0)
        {
            myWildcardRules.addElement(new SearchRules(fEventRuleConstants.MatchSingle, "", escIndexes));
            return;
        }
    }
    
    // Only '%' splits the pattern. '_' stays inside the pieces and is handled by compareStrings.
    int firstWcard = getNonEscapedSequenceWildcardIndex(inString, escIndexes,0);
    if (firstWcard == -1)
    {
      //equal match, no wildcards in string so just add to vector and return
      myWildcardRules.addElement(new SearchRules(fEventRuleConstants.Equals, inString, escIndexes));
    }
    else if (firstWcard == length -1)
    {
      //match therefore just do starts with until the wildcard
      myWildcardRules.addElement(new SearchRules(fEventRuleConstants.StartsWith, inString.substring(0, firstWcard), escIndexes));
    }
    else if(firstWcard == 0)
    {
      // search for another wildcard after position 0;
      int secondWcard = getNonEscapedSequenceWildcardIndex(inString, escIndexes, firstWcard+1);
      // Recursing from the second '%' keeps it as a leading wildcard, so the next piece becomes
      // another Contains or an EndsWith. A trailing lone '%' yields StartsWith "", which always
      // succeeds.
      if (secondWcard != -1)
      {
        //only a contains search if there were two wildcards
        myWildcardRules.addElement(new SearchRules(fEventRuleConstants.Contains, inString.substring(firstWcard+1, secondWcard), trimArray(escIndexes, firstWcard+1)));
        //parse the remaining value from secondwildcard position
        parseValue(inString.substring(secondWcard), trimArray(escIndexes, secondWcard));
      }
      else
      {
          //ends with the non wildcard chars after the firstwildcard char 
            myWildcardRules.addElement(new SearchRules(fEventRuleConstants.EndsWith, inString.substring(firstWcard+1), trimArray(escIndexes, firstWcard+1)));
      }
    }
    else
    {
      //starts with string to first wildcard
      myWildcardRules.addElement(new SearchRules(fEventRuleConstants.StartsWith, inString.substring(0, firstWcard), escIndexes));

      //now parse remainder from firstwildcard position
      parseValue(inString.substring(firstWcard), trimArray(escIndexes, firstWcard));
    }
  }

  /**
   * Will go through all the reserved characters in the string and return the array position of the first wildcard character in 
   * the string that is NOT escaped, escaped character will be ignored in the search critea
   * @param inString - Like filter string to search
   * @param escIndexes - The list of escape character indexes in the search string
   * @param iStartPos - The current index to start searching from
   * @return The position of the first non escaped occurance of a wildcard character
   */
  private int getNonEscapedSequenceWildcardIndex(String inString, boolean[] escIndexes, int iStartPos)
  {
      // Returns the first '%' at or after iStartPos whose flag is not set, or -1. '_' is never
      // searched here.
      int wcardIndex = -1;
      
      for(int i=iStartPos; i<(inString.length()); ++i)
      {
          wcardIndex = inString.indexOf("%", i);
          if(wcardIndex != -1)
          {
              //if false is returned that means the wildcard had not been escaped so we can return
              if (!escIndexes[wcardIndex])
                  return wcardIndex;
          }
          else
              return wcardIndex;
      }
      return -1;
  }//end getNonEscapedSequenceWildcardIndex()
  
  /**
   * This drops the first iStartPos flags so the indices line up with the substring taken from the
   * same position. iStartPos may equal the array length, which gives an empty array.
   */
  private boolean[] trimArray(boolean[] escIndexes, int iStartPos)
  {
      return Arrays.copyOfRange(escIndexes, iStartPos, escIndexes.length);
  }
}
