/*
 * Provides null-tolerant emptiness checks, removal of enclosing characters, and long parsing.
 */
package com.zalvavio.foundation.utils;

public class StringUtils
{
  public static boolean isEmpty(String value)
  {
    return value == null || value.isEmpty();
  }

  public static boolean isEmptyTrimmed(String value)
  {
    return value == null || value.trim().isEmpty();
  }

  /**
   * Removes one leading start character and one trailing end character, where present.
   */
  public static String strip(String value, char start, char end)
  {
    if (value == null)
    {
      return null;
    }
    int from = !value.isEmpty() && value.charAt(0) == start ? 1 : 0;
    // The length check stops a lone character from being stripped twice. For example, strip of a
    // single quote with quote start and end gives an empty string instead of throwing.
    int to = value.length() > from && value.charAt(value.length() - 1) == end ? value.length() - 1 : value.length();
    return value.substring(from, to);
  }

  public static long toLong(String value)
  {
    // Trims first, so " 42 " gives 42. A null value throws NullPointerException.
    return Long.parseLong(value.trim());
  }
}
