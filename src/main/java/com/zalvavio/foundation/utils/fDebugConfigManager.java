package com.zalvavio.foundation.utils;

/**
 * Tells the HTTP drivers whether to log protocol detail for a connection. Detail is on for every
 * connection when the EnableDebug setting names "HTTPD" (or "all").
 */
public class fDebugConfigManager
{
  /**
   * One shared instance; it keeps no state, so each call reads the EnableDebug setting afresh.
   */
  private static final fDebugConfigManager sInstance = new fDebugConfigManager();

  public static fDebugConfigManager getInstance()
  {
    return sInstance;
  }

  /**
   * @param id the connection id
   * @return the debug setting for the connection, or null when its detail is not logged
   */
  public Object getConfig(String id)
  {
    // Boolean.TRUE is the only non-null value returned.
    return fEnvironment.isDebugEnabled("HTTPD") ? Boolean.TRUE : null;
  }
}
