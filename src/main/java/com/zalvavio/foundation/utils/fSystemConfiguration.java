/*
 * Settings come from JVM system properties; a missing key yields the caller's default, and present
 * text is trimmed before it is parsed as a boolean or number.
 */
package com.zalvavio.foundation.utils;

/**
 * Settings lookup. Every setting is a JVM system property (-Dkey=value).
 */
public class fSystemConfiguration
{
  public static String getProperty(String key)
  {
    return System.getProperty(key);
  }

  public static String getProperty(String key, String def)
  {
    return System.getProperty(key, def);
  }

  public static boolean getBoolean(String key, boolean def)
  {
    String value = getProperty(key);
    // Boolean.parseBoolean is true only for "true" in any case, so a set value like "yes" reads as
    // false, not as the default.
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  public static int getInt(String key, int def)
  {
    String value = getProperty(key);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  public static long getLong(String key, long def)
  {
    String value = getProperty(key);
    return value == null ? def : Long.parseLong(value.trim());
  }

  public static boolean isAnApplet()
  {
    return false;
  }
}
