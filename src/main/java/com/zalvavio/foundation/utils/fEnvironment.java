package com.zalvavio.foundation.utils;

import java.io.File;

/**
 * Facts about the running environment, read from settings (fEnvironmentProperties keys) and the JVM.
 */
public class fEnvironment
{
  private static boolean sDeveloperBuild = false;

  /**
   * True when the EnableDebug setting names the subsystem (comma separated list), or is "all".
   */
  public static boolean isDebugEnabled(String subsystem)
  {
    String setting = fSystemConfiguration.getProperty(fEnvironmentProperties.ENABLE_DEBUG, fEnvironmentProperties.DEFAULT_ENABLE_DEBUG);
    // Names are trimmed and compared ignoring case, so "tcp, httpd" enables "HTTPD".
    for (String name : setting.split(","))
    {
      name = name.trim();
      if (name.equalsIgnoreCase("all") || name.equalsIgnoreCase(subsystem))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isWindows()
  {
    // The name is lower-cased first, so any os.name beginning with "Windows" matches.
    return fSystemConfiguration.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static boolean isLinux()
  {
    return fSystemConfiguration.getProperty("os.name", "").toLowerCase().startsWith("linux");
  }

  public static String getDataDir()
  {
    // Defaults to user.dir, the JVM's working directory.
    return fSystemConfiguration.getProperty(fEnvironmentProperties.DATA_DIR, fSystemConfiguration.getProperty("user.dir"));
  }

  public static String getUsername()
  {
    return fSystemConfiguration.getProperty(fEnvironmentProperties.USER_NAME, fEnvironmentProperties.DEFAULT_USER_NAME);
  }

  /**
   * The HAUTH setting (user:password) encoded for a Basic Proxy-Authorization header, or "" when unset.
   */
  public static String getProxyAuthString()
  {
    String auth = fSystemConfiguration.getProperty(fEnvironmentProperties.HAUTH);
    return auth == null ? "" : Base64.encode(fStringByteConverter.convert(auth));
  }

  public static int getCoreCount()
  {
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * Whether the machine can spin a core per busy thread: more than the default CORE_COUNT of 8 processors.
   */
  public static boolean getCoreSpin()
  {
    // For example, 8 processors gives false and 12 gives true.
    return getCoreCount() > 8;
  }

  public static String getSecurityFileLocation()
  {
    // For example, a data dir of "/var/app" gives "/var/app/security.cfg" on Linux.
    return getDataDir() + File.separator + "security.cfg";
  }

  public static void setIsDeveloperBuild(boolean isDeveloperBuild)
  {
    sDeveloperBuild = isDeveloperBuild;
  }
}
