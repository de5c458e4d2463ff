package com.zalvavio.foundation.drivers.urlstreamhandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Base of the URL handlers for the messaging schemes (nsp, nhp, nsps, nhps, ...). It only lets
 * java.net.URL parse and print these URLs; the drivers open the connections, so a URLConnection
 * is never given. The default port stays -1: fConnectionDetails supplies the scheme defaults.
 */
public class UMProtocolHandler extends URLStreamHandler
{
  /**
   * Always throws, so URL.openConnection and openStream on these schemes fail with an IOException
   * that names the scheme.
   */
  protected URLConnection openConnection(URL u) throws IOException
  {
    throw new IOException("Connections for " + u.getProtocol() + " are opened by the drivers, not by URL");
  }
}
