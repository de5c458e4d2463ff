/*
 * Maps each token kind of the message filter expression language to an int, and lists in
 * tokenImage the printable form of each kind at the index equal to its value. Kinds 1 to 5
 * (whitespace) and 47 to 52 (comparison operators) appear only in tokenImage and have no named
 * constant. Kinds 6 to 32 are fixed words or symbols. Most kinds from 33 on, like 8, 12 and 13,
 * are pattern tokens shown in angle brackets.
 */
package com.zalvavio.foundation.filters;

/**
 * Declared as an interface, so an implementing class can use these constants without a prefix.
 */
public interface MessageFilterConstants {
	/**
	 * Kind 0 pairs with tokenImage[0] "<EOF>". DEFAULT below is also 0, but it numbers lexical
	 * states, not token kinds.
	 */
	public static final int EOF                                                  =  0;
	/**
	 * Values jump from 0 to 6 because tokenImage entries 1 to 5 are the skipped space, tab,
	 * carriage return, form feed and newline.
	 */
	public static final int LPARAM                                                =  6;
    public static final int RPARAM                                                =  7;
    /**
     * A pattern token rather than one fixed symbol, so tokenImage shows it as
     * "<Numeric_Operation>".
     */
    public static final int Numeric_Operation                                     =  8;
    public static final int COMMA                                                 =  9;
    public static final int DOT                                                   = 10;
    public static final int ESCAPE                                                = 11;
    /**
     * TRUE and FALSE are pattern tokens ("<FALSE>", "<TRUE>"). NULL through BETWEEN are fixed
     * uppercase words.
     */
    public static final int FALSE                                                 = 12;
    public static final int TRUE                                                  = 13;
    public static final int NULL                                                  = 14;
    public static final int OR                                                    = 15;
    public static final int AND                                                   = 16;
    public static final int IN                                                    = 17;
    public static final int IS                                                    = 18;
    public static final int LIKE                                                  = 19;
    public static final int NOT                                                   = 20;
    public static final int BETWEEN                                               = 21;
    /**
     * The token text is "DISTANCE" for DistanceFunction and "NOW" for TimeFunction, not the
     * constant names.
     */
    public static final int DistanceFunction                                      = 22;
    public static final int TimeFunction                                          = 23;
    /**
     * Kinds 24 to 32 are fixed words with the "EVENTDATA." prefix. AsTag's text is
     * "EVENTDATA.TAG", without "AS-".
     */
    public static final int Length                                                = 24;
    public static final int AsByte                                                = 25;
    public static final int AsShort                                               = 26;
    public static final int AsInt                                                 = 27;
    public static final int AsLong                                                = 28;
    public static final int AsFloat                                               = 29;
    public static final int AsDouble                                              = 30;
    public static final int AsString                                              = 31;
    public static final int AsTag                                                 = 32;
    public static final int Dictionary_Identifier                                 = 33;
    public static final int ID                                                    = 34;
    public static final int WILDCARDS                                             = 35;
    public static final int DIGIT                                                 = 36;
    public static final int LONG                                                  = 37;
    public static final int FLOAT                                                 = 38;
    public static final int EXPONENT                                              = 39;
    public static final int LETTER                                                = 40;
    /**
     * ESCAPE_QUOTE is the one fixed text among kinds 33 to 46: two single quotes in a row.
     */
    public static final int ESCAPE_QUOTE                                          = 41;
    public static final int SYMBOLS                                               = 42;
    public static final int SPACE                                                 = 43;
    public static final int LITERALS                                              = 44;
    public static final int STRING_LITERAL                                        = 45;
    /**
     * The highest named kind. tokenImage goes on to index 52 with "=", ">", ">=", "<", "<=" and
     * "<>".
     */
    public static final int START										          = 46;

  /** Lexical state. */
  public static final int DEFAULT = 0;

  /** Literal token values. */
  public static final String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"\\n\"",
    "\"(\"",
    "\")\"",
    "<Numeric_Operation>",
    "\",\"",
    "\".\"",
    "\"ESCAPE\"",
    "<FALSE>",
    "<TRUE>",
    "\"NULL\"",
    "\"OR\"",
    "\"AND\"",
    "\"IN\"",
    "\"IS\"",
    "\"LIKE\"",
    "\"NOT\"",
    "\"BETWEEN\"",
    "\"DISTANCE\"",
    "\"NOW\"",
    "\"EVENTDATA.LENGTH\"",
    "\"EVENTDATA.AS-BYTE\"",
    "\"EVENTDATA.AS-SHORT\"",
    "\"EVENTDATA.AS-INT\"",
    "\"EVENTDATA.AS-LONG\"",
    "\"EVENTDATA.AS-FLOAT\"",
    "\"EVENTDATA.AS-DOUBLE\"",
    "\"EVENTDATA.AS-STRING\"",
    "\"EVENTDATA.TAG\"",
    "<Dictionary_Identifier>",
    "<ID>",
    "<WILDCARDS>",
    "<DIGIT>",
    "<LONG>",
    "<FLOAT>",
    "<EXPONENT>",
    "<LETTER>",
    "\"\\'\\'\"",
    "<SYMBOLS>",
    "<SPACE>",
    "<LITERALS>",
    "<STRING_LITERAL>",
    "<START>",
    "\"=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"<>\"",
  };

}
