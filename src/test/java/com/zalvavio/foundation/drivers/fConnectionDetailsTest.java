/*
 * Checks how fConnectionDetails parses realm URLs. It covers mapping the scheme to a driver type,
 * default ports, bracketed IPv6 hosts, path and query options, and rejecting malformed URLs.
 */
package com.zalvavio.foundation.drivers;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;

public class fConnectionDetailsTest
{
  @Test
  public void parsesSchemesThroughUMProtocolHandler() throws IOException
  {
    fConnectionDetails nsp = new fConnectionDetails("nsp://localhost:9123");
    assertEquals(PROTOCOL_IDENTIFIER.nsp, nsp.getDriverType());
    assertEquals("localhost", nsp.getHost());
    assertEquals(9123, nsp.getPort());
    assertEquals("nsp://localhost:9123", nsp.toString());

    fConnectionDetails nhp = new fConnectionDetails("nhp://localhost/");
    assertEquals(PROTOCOL_IDENTIFIER.nhp, nhp.getDriverType());
    // With no port given, nhp falls back to 80, and nsps below falls back to 9443.
    assertEquals(80, nhp.getPort());

    // The brackets are stripped from the host, the query is kept out of getFile, and inter=true
    // turns on getAllowForInterRealm.
    fConnectionDetails nsps = new fConnectionDetails("nsps://[::1]/path?x=1&inter=true");
    assertEquals(PROTOCOL_IDENTIFIER.nsps, nsps.getDriverType());
    assertEquals("::1", nsps.getHost());
    assertEquals(9443, nsps.getPort());
    assertEquals("/path", nsps.getFile());
    assertTrue(nsps.getAllowForInterRealm());

    // nhpsc maps to the nhps driver with useConnect set, while toString keeps the scheme as it was
    // written.
    fConnectionDetails nhpsc = new fConnectionDetails("nhpsc://localhost:8443");
    assertEquals(PROTOCOL_IDENTIFIER.nhps, nhpsc.getDriverType());
    assertTrue(nhpsc.useConnect());
    assertEquals("nhpsc://localhost:8443", nhpsc.toString());
  }

  @Test
  public void rejectsUnknownSchemeAndMissingHost()
  {
    // An unknown scheme, an empty host and a missing "://" must each throw IOException.
    for (String url : new String[] { "foo://localhost:1", "nsp:///nohost", "nsp//localhost" })
    {
      try
      {
        new fConnectionDetails(url);
        fail(url);
      }
      catch (IOException expected)
      {
      }
    }
  }
}
