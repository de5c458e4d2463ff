package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.base.fException;

/**
 * Raised when a login fails. A reason code tells callers how to react, for example reason 1 asks
 * the client to connect again without a password because the server does not authenticate.
 */
public class fAuthenticationException extends fException
{
  private static final long serialVersionUID = 1L;

  private final int myReason;

  public fAuthenticationException(String message)
  {
    super(message);
    // Constructors without a reason code use reason 0, so isReason(t, 0) also matches these.
    myReason = 0;
  }

  public fAuthenticationException(String message, Throwable cause)
  {
    super(message, cause);
    myReason = 0;
  }

  public fAuthenticationException(Throwable cause)
  {
    super(cause);
    myReason = 0;
  }

  public fAuthenticationException(int reason)
  {
    super("Authentication failed, reason " + reason);
    myReason = reason;
  }

  /**
   * True if t or any of its causes is an fAuthenticationException with the given reason.
   */
  public static boolean isReason(Throwable t, int reason)
  {
    // The walk ends when a throwable names itself as its cause. A null t returns false. The first
    // matching link in the chain wins.
    for (Throwable e = t; e != null; e = (e.getCause() == e ? null : e.getCause()))
    {
      if (e instanceof fAuthenticationException && ((fAuthenticationException) e).myReason == reason)
        return true;
    }
    return false;
  }
}
