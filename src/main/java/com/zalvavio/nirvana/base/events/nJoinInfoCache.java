package com.zalvavio.nirvana.base.events;

/**
 * Cache interface that maps a byte[] join value to a String representation.
 */
public interface nJoinInfoCache {

  /**
   * Method lookup
   * @param joinInfo byte array value to look up.
   * @return String representation of the given byte array.
   */
  String lookup(byte[] joinInfo);

}
