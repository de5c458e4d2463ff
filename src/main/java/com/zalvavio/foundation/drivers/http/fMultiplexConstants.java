/*
 * Holds three integer codes, 0 to 2, for add, delete and keep-alive.
 */
package com.zalvavio.foundation.drivers.http;

public class fMultiplexConstants
{
  public static final int sAdd = 0;
  public static final int sDelete = 1;
  public static final int sKeepAlive = 2;

}
