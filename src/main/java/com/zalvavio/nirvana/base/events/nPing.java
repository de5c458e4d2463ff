/*
 * Ping event with no fields of its own; the optional message ID goes to nSynchronous.
 */
package com.zalvavio.nirvana.base.events;

public class nPing extends nSynchronous
{
  public nPing() { super(nEventFactory.PING); }

  public nPing(int messageId) { super(nEventFactory.PING, messageId); }

  public String getEventName() { return "Ping Message"; }
}
