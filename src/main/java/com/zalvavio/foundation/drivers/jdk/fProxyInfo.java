package com.zalvavio.foundation.drivers.jdk;

/**
 * The HTTP proxy a URL goes through, as the JDK proxy selector reports it.
 */
public class fProxyInfo
{
  /**
   * Host and port are stored as given, without validation, and never change.
   */
  private final String myHost;
  private final int myPort;

  public fProxyInfo(String host, int port)
  {
    myHost = host;
    myPort = port;
  }

  public String getHost()
  {
    return myHost;
  }

  public int getPort()
  {
    return myPort;
  }
}
