package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Converts between Strings and their UTF-8 bytes.
 */
public class fStringByteConverter
{
  public static byte[] convert(String value)
  {
    // A null value throws NullPointerException.
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static String convert(byte[] value)
  {
    // Malformed UTF-8 sequences become replacement characters instead of throwing.
    return new String(value, StandardCharsets.UTF_8);
  }

  public static String convert(byte[] value, int offset, int length)
  {
    return new String(value, offset, length, StandardCharsets.UTF_8);
  }

  /**
   * As convert, for a buffer that may hold fewer than len bytes, or none (len of -1 after a failed read).
   */
  public static String convertSafe(byte[] value, int len)
  {
    if (value == null || len <= 0)
    {
      return "";
    }
    // len is capped at the buffer size, e.g. a len of 10 on a 4-byte array converts the 4 bytes.
    return convert(value, 0, Math.min(len, value.length));
  }
}
