/*
 * Names the two pop-queue commands and maps each to the byte that nPopQueue writes on the wire,
 * with valueOf(byte) mapping it back.
 */
package com.zalvavio.nirvana.base.events;

public enum nPopQueueCommand {
  POP((byte) 0),
  CLOSE((byte) 1);

  private final byte commandByte;

  nPopQueueCommand(byte commandByte) {
    this.commandByte = commandByte;
  }

  public byte getCommandByte() {
    return commandByte;
  }

  /**
   * Overloads the enum's name-based valueOf; a byte other than 0 or 1, such as 2, throws
   * IllegalArgumentException.
   */
  public static nPopQueueCommand valueOf(byte commandByte)
  {
    if(commandByte == POP.getCommandByte())
    {
      return POP;
    }else if(commandByte == CLOSE.getCommandByte())
    {
      return CLOSE;
    }

    throw new IllegalArgumentException("Invalid nPopQueue command byte: "+commandByte);
  }
}
