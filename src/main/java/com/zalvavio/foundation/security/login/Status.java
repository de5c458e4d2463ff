/*
 * Converts state bytes of a multi-step authentication to constants, mapping any unknown value to
 * FAIL.
 */
package com.zalvavio.foundation.security.login;

/**
 * the FSM states in the server during a multi-step authentication phase
 * 
 * 
 * 
 */
public enum Status {
  MORE(1), PASS(2), FAIL(3), REDIRECT_NOAUTH(4);

  /**
   * One extra slot because identifiers start at 1; slot 0 stays null, so lookup((byte) 0) returns
   * FAIL, as do negative bytes.
   */
  private static final Status lookupTable[] = new Status[values().length + 1];

  static {
    for (Status state : values()) {
      lookupTable[state.identifier] = state;
    }
  }

  public static Status lookup(byte index) {
    if (index < 0 || index >= lookupTable.length)
      return FAIL;

    final Status state = lookupTable[index];
    return (state == null ? FAIL : state);
  }

  private final byte identifier;

  private Status(int identifier) {
    this.identifier = (byte) identifier;
  }

  public byte getIdentifier() {
    return identifier;
  }
}
