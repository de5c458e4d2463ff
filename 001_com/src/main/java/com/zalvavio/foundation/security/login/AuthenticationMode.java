/*
 * Maps integer identifiers to authentication modes and back; a table filled once at class load
 * lets lookup index directly, and unrecognised numbers fall back to UNKNOWN.
 */
package com.zalvavio.foundation.security.login;

/**
 * The authentication modes that can be run in
 *
 */
public enum AuthenticationMode {
  UNKNOWN(0), NONE(1), JAAS_DEPRECATED(2), SASL(3);

  /**
   * Sized by the number of constants, so each identifier must be unique and below that count, here
   * 0 to 3.
   */
  private static final AuthenticationMode lookupTable[] = new AuthenticationMode[values().length];

  static {
    for (AuthenticationMode mode : values()) {
      lookupTable[mode.identifier] = mode;
    }
  }

  public static AuthenticationMode lookup(int index) {
    if (index < 0 || index >= lookupTable.length)
      return UNKNOWN;

    final AuthenticationMode mode = lookupTable[index];
    return (mode == null ? UNKNOWN : mode);
  }

  private final int identifier;

  private AuthenticationMode(int identifier) {
    this.identifier = identifier;
  }

  public int version() {
    return identifier;
  }
}
