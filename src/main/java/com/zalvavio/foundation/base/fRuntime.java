package com.zalvavio.foundation.base;

import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.utils.fEnvironmentProperties;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * The context the library runs in. This is the client library: isServer stays false, and no
 * licence manager is held here; a server host holds its own.
 */
public class fRuntime
{
  protected static boolean isServer = false;

  public static String sCoName = "";

  /**
   * Read once when the class initialises; a later configuration change has no effect unless this
   * field is reassigned.
   */
  public static boolean sThrowErrorOnReadOnly = fSystemConfiguration.getBoolean(fEnvironmentProperties.THROW_ERROR_ON_READONLY, fEnvironmentProperties.DEFAULT_THROW_ERROR_ON_READONLY);

  public static boolean isServer()
  {
    return isServer;
  }

  public static LicenseManager getLicenseManager()
  {
    return null;
  }
}
