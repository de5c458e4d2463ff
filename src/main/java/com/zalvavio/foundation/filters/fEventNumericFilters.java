package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * This class is designed to represent any number generic comparisons between two figures.
 */
public abstract class fEventNumericFilters extends fEventRule
{

    /**
     * A value passed to a filter may be a reference to another value that needs to be applied in the comparison,
     * such as the key of a dictionary entry or a function. In this case the reference needs to be resolved so that
     * a number comparison can occur. Integer values are widened to long and Float values to double.
     * @param rights - The object that needs to be converted
     * @param curTopic - The current topic the event is applied to
     * @param dic - The dictionary of the message
     * @param userData - The event data passed on to functions
     * @return - The converted value, the long, double or string as a raw object 
     */
    public static Object convert(Object rights, String curTopic, fEventDictionary dic, byte[] userData) 
    {
        Object value;
        // A String is always read as a dictionary key, never as a literal. A looked-up value that
        // is not a String goes through convert again, so stored Integer and Float values are
        // widened too. Without a dictionary the result is null.
        if(rights instanceof String) {
            if(dic == null) return null;
            value = fEventRule.getObject(dic, (String) rights);
            return (value instanceof String) ? value : convert(value, curTopic, dic, userData);
        }
        else if(rights instanceof Integer)
             return ((Integer)rights).longValue(); 
        else if(rights instanceof Float)
             return ((Float)rights).doubleValue(); 
        else if (rights instanceof fOperation)  {
             return ((fOperation)rights).getValue(curTopic, dic, userData);
        }
        else 
            return rights;
    }//end convert()

    /**
     * An unknown comparison type gives false. Contains tests lefts and rights as passed, without
     * the lowercasing below.
     */
    public static boolean compare(String lefts, String rights, int nType) {
        boolean result = false;
        int comp;
        // Ordering follows String.compareTo, by UTF-16 code units, so "10" sorts before "9" and,
        // when case sensitive, "B" before "a".
        if(fEventRuleConstants.isCaseSenstive())
           comp = lefts.compareTo(rights);
        else
           comp = lefts.toLowerCase().compareTo(rights.toLowerCase());

        switch (nType) {
            case fEventRuleConstants.LessThan:
                result = comp < 0;
                break;
            case fEventRuleConstants.LessEqual:
                result = comp <= 0;
                break;
            case fEventRuleConstants.GtrThan:
                result = comp > 0;
                break;
            case fEventRuleConstants.GtrEqual:
                result = comp >= 0;
                break;
            case fEventRuleConstants.Equals:
                result = comp == 0;
                break;
            case fEventRuleConstants.NotEqual:
                result = comp != 0;
                break;
            case fEventRuleConstants.Contains:
                result = lefts.contains(rights);
        }
        return result;
    }//end compare(String, String, int)

    /**
     * A long can be compared against a double figure by first converting both to a double value,
     * this method will provide this comparison for any combination of longs and doubles
     * @param lefts - The Long value
     * @param rights - The double value 
     * @param nType - The type comparison needed
     * @return - true if the conditiosn matches, false otherwise
     */
    public static boolean compare(long lefts, double rights, int nType) 
    {
        // The long is widened to double, which is exact only up to 2^53, so 9007199254740993L ==
        // 9007199254740992.0 is true. A NaN right side makes every type false except NotEqual.
        boolean result = false;
        switch (nType) {
            case fEventRuleConstants.LessThan:
                result = lefts < rights;
                break;
            case fEventRuleConstants.LessEqual:
                result = lefts <= rights;
                break;
            case fEventRuleConstants.GtrThan:
                result = lefts > rights;
                break;
            case fEventRuleConstants.GtrEqual:
                result = lefts >= rights;
                break;
            case fEventRuleConstants.Equals:
                result = lefts == rights;
                break;
            case fEventRuleConstants.NotEqual:
                result = lefts != rights;
                break;
        }
        return result;
    }//end compare(Long, Double, int)

    /**
     * A long can be compared against a double figure by first converting both to a double value,
     * this method will provide this comparison for any combination of longs and doubles
     * @param lefts - The Double value 
     * @param rights - The Long value
     * @param nType - The type comparison needed
     * @return - true if the conditiosn matches, false otherwise
     */
    public static boolean compare(double lefts, long rights, int nType) 
    {
        // The long is widened to double as in the long-double overload, with the same precision
        // limit and NaN behaviour.
        boolean result = false;
        switch (nType) {
            case fEventRuleConstants.LessThan:
                result = lefts < rights;
                break;
            case fEventRuleConstants.LessEqual:
                result = lefts <= rights;
                break;
            case fEventRuleConstants.GtrThan:
                result = lefts > rights;
                break;
            case fEventRuleConstants.GtrEqual:
                result = lefts >= rights;
                break;
            case fEventRuleConstants.Equals:
                result = lefts == rights;
                break;
            case fEventRuleConstants.NotEqual:
                result = lefts != rights;
                break;
        }
        return result;
    }//end compare(Double, Long, int)

    /**
     * A simple comparison between a left and right side double value
     * @param lefts - The left side value of the comparison
     * @param rights - The right side value of the comparison
     * @param nType - The type of comparison to compute 
     * @return - returns true if the condition passes otherwise false
     */
    public static boolean compare(double lefts, double rights, int nType) 
    {
        boolean result = false;
        switch (nType) {
            case fEventRuleConstants.LessThan:
                result = lefts < rights;
                break;
            case fEventRuleConstants.LessEqual:
                result = lefts <= rights;
                break;
            case fEventRuleConstants.GtrThan:
                result = lefts > rights;
                break;
            case fEventRuleConstants.GtrEqual:
                result = lefts >= rights;
                break;
            case fEventRuleConstants.Equals:
                result = lefts == rights;
                break;
            case fEventRuleConstants.NotEqual:
                result = lefts != rights;
                break;
        }
        return result;
    }//end compare(double, double)

    /**
     * A simple comparison between a left and right side long figure
     * @param lefts - The left side value of the comparison
     * @param rights - The right side value of the comparison
     * @param nType - The type of comparison to compute 
     * @return - returns true if the condition passes otherwise false; true for an unknown comparison type
     */
    public static boolean compare(long lefts, long rights, int nType) 
    {
        // This starts as true, unlike the other overloads, so an unknown comparison type passes.
        boolean result = true;
        switch (nType) {
            case fEventRuleConstants.LessThan:
                result = lefts < rights;
                break;
            case fEventRuleConstants.LessEqual:
                result = lefts <= rights;
                break;
            case fEventRuleConstants.GtrThan:
                result = lefts > rights;
                break;
            case fEventRuleConstants.GtrEqual:
                result = lefts >= rights;
                break;
            case fEventRuleConstants.Equals:
                result = lefts == rights;
                break;
            case fEventRuleConstants.NotEqual:
                result = lefts != rights;
                break;
       }
        return result;
    }//end compare(long, long)

    /**
     * Determines the double equivalence of a given value. Numbers are converted directly, strings are
     * parsed only when extended support is enabled.
     * 
     * @param rights - the object figure value that will be converted to a double equivalence
     * @return - Returns the double value if the incoming value is a number of can be parsed into a number (where applicable), NaN otherwise
     */
    public static double convertToDouble(Object rights) 
    {
        if(rights instanceof Number) {
            return ((Number)rights).doubleValue();
        }
        else if (rights instanceof String && fEventRuleConstants.canSupportExtended()) {
            // Strings are parsed only when extended operators are on. An unparsable string throws
            // NumberFormatException to the caller rather than giving NaN.
            return Double.parseDouble((String) rights);
        }        
        else return Double.NaN;
    }//end convertToDouble()

    /**
     * Determines the long equivalence of a given value. Numbers are converted directly, strings are
     * parsed only when extended support is enabled.
     * 
     * @param rights - the object figure value that will be converted to a long equivalence
     * @return - Returns the long value if the incoming value is a number of can be parsed into a number (where applicable),
     *           -1 for an unparsable string and Long.MIN_VALUE otherwise
     */
    public static long convertToLong(Object rights) 
    {
        // Long.MIN_VALUE is returned for anything that is not a Number, and for every String while
        // extended operators are off.
        if(rights instanceof Number) {
            // Fractions are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return ((Number)rights).longValue();
        }
        else if (rights instanceof String && fEventRuleConstants.canSupportExtended()) {
            // The string "-1" and an unparsable string both give -1 and cannot be told apart.
            long parse = -1;
            try{
                parse = Long.parseLong((String) rights);
            }
            catch(NumberFormatException nfe)
            {
                //an unparsable string leaves -1
            }
            return parse;
        }        
        else return Long.MIN_VALUE;
    }//end convertToLong()
    
    /**
     * Degrees times this give radians, so 180 becomes PI.
     */
    private static final double toRadian = Math.PI/180.0;

    /**
     * Great circle distance between two points given in degrees, in miles ('M'), nautical miles ('N') or kilometres otherwise
     */
    public static final double distance(double lat1, double lon1, double lat2, double lon2, char unit) 
    {
  	  double theta = (lon1)-(lon2);
  	  // The central angle from acos is in radians. Times a radius in the wanted unit it gives the
  	  // arc length. Two equator points one degree apart: acos(cos 1°) = 0.017453, times 6378.1
  	  // gives about 111.3 km.
  	  double dist = Math.acos((Math.sin(lat1*toRadian)*Math.sin(lat2*toRadian)) + (Math.cos(lat1*toRadian)*Math.cos(lat2*toRadian)*Math.cos(theta*toRadian)));
  	  // The unit is case sensitive, so 'm', 'n' or any other character gives kilometres.
  	  if (unit == 'M') {
  	    return dist*3963.1676;
  	  }else if(unit == 'N'){
    	return dist*3443.89849;
  	  } else {
  	    return dist*6378.1;
  	  }
  	}

    /** The key, operation and negation of a rule that compares a value with a long or double constant */
    protected final String myKey;
    protected final int myOperation;
    protected final boolean doNegate;

    protected fEventNumericFilters(String key, int operation, boolean negate)
    {
        myKey = key;
        myOperation = operation;
        doNegate = negate;
    }

    /**
     * Matches when the value of the key, or any element of an array value, compares true with the
     * constant. A missing value never matches; without a dictionary every event matches, as in
     * the other rules.
     */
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

    /**
     * Compares one value with the constant: numbers by value, strings only when extended support parses them.
     */
    abstract boolean matches(Object value);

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
}
