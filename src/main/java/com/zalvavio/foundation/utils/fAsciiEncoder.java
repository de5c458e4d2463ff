package com.zalvavio.foundation.utils;

/**
 * Writes numbers as ASCII decimal digits without building Strings.
 */
public class fAsciiEncoder
{
  /**
   * @return the digits of the value, with a leading '-' when negative
   */
  public static byte[] encodeInt(int value)
  {
    // 11 bytes hold any int, the longest being "-2147483648".
    byte[] buffer = new byte[11];
    int start = encodeLong(value, buffer);
    byte[] result = new byte[buffer.length - start];
    System.arraycopy(buffer, start, result, 0, result.length);
    return result;
  }

  /**
   * Fills the end of the buffer with the digits of the value.
   * @return the index of the first byte written, so the digits run from it to the buffer's end
   */
  public static int encodeInt(int value, byte[] buffer)
  {
    return encodeLong(value, buffer);
  }

  /**
   * Fills the end of the buffer with the digits of the value.
   * @return the index of the first byte written, so the digits run from it to the buffer's end
   */
  public static int encodeLong(long value, byte[] buffer)
  {
    // The buffer must hold every digit plus the sign; Long.MIN_VALUE needs 20 bytes, and a shorter
    // buffer throws ArrayIndexOutOfBoundsException.
    int pos = buffer.length;
    // Worked on the negative value so that Long.MIN_VALUE needs no special case.
    long rest = (value < 0) ? value : -value;
    do
    {
      // rest is never positive, so rest % 10 runs from -9 to 0; for -123 it is -3, and '0' - -3
      // gives '3'.
      buffer[--pos] = (byte) ('0' - (rest % 10));
      rest /= 10;
    }
    while (rest != 0);
    // The sign goes in last because digits are written right to left.
    if (value < 0) buffer[--pos] = '-';
    return pos;
  }
}
