package com.zalvavio.nirvana.base.events;

/**
 * Carries only the synchronous message id (event id 39).
 */
public class nPing extends nSynchronous
{
  public nPing() { super(39); }

  public nPing(int messageId) { super(39, messageId); }

  public String getEventName() { return "Ping Message"; }
}
