package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Gives the server drivers the login context for the connections they accept: the negotiator of
 * the native handshake, or, once the login is bypassed (raw transports with no handshake), the
 * anonymous context that accepts every connection as it is.
 */
public class ServerLoginContextFactory
{
  /**
   * Volatile so listener threads see the flag once it is set. Nothing here clears it.
   */
  private static volatile boolean sBypassLogin = false;

  public static void bypassLoginContext()
  {
    sBypassLogin = true;
  }

  public static boolean bypassLoginContextEnabled()
  {
    return sBypassLogin;
  }

  /**
   * The contexts keep no per-connection state, so one is shared by every driver of a listener.
   */
  public static AbstractServerLoginContext getContext(fConnectionDetails.PROTOCOL_IDENTIFIER protocol)
  {
    // A new context is made on each call, and the protocol does not affect the choice.
    if (sBypassLogin)
      return new AnonymousServerLoginContext();
    return new ServerLoginContextNegotiator();
  }
}
