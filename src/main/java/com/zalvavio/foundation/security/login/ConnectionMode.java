/*
 * Converts connection mode numbers into constants, rejecting any number with no matching constant
 * by throwing fException rather than returning a default.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.base.fException;

/**
 * The valid connection modes which can be presented to the Server Login
 *
 */
public enum ConnectionMode {

  UNKNOWN(0), UM_SERVER(1), NATIVE_CLIENT(2), NATIVE_ADMIN(3), PROTOCOL(4);

  private static final ConnectionMode lookupTable[] = new ConnectionMode[values().length];

  static {
    for (ConnectionMode mode : values()) {
      lookupTable[mode.mode] = mode;
    }
  }

  public static ConnectionMode lookup(int index) throws fException {
    // The table has length 5, so lookup(5) or lookup(-1) throws, while lookup(0) returns UNKNOWN.
    if (index < 0 || index >= lookupTable.length) {
      throw new fException("Unknown mode");
    }
    final ConnectionMode mode = lookupTable[index];
    if (mode != null) {
      return mode;
    }
    throw new fException("Unknown mode");
  }

  private final int mode;

  private ConnectionMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }
}
