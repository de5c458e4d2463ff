/*
 * Checks that fDefaultAuthenticator, built from "bob:pw", answers a PROXY request with the user
 * and password split at the colon, and gives null for a SERVER challenge on the same URL.
 * requestPasswordAuthenticationInstance is the java.net.Authenticator entry point that fills in
 * the request details and asks the instance for credentials.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import static org.junit.Assert.*;

import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Test;

/**
 * The HAUTH setting (user:password) answers the HTTP proxy's authentication challenges.
 */
public class fDefaultAuthenticatorTest
{
  @Test
  public void answersTheProxyOnly() throws Exception
  {
    fDefaultAuthenticator auth = new fDefaultAuthenticator("bob:pw");
    PasswordAuthentication proxy = auth.requestPasswordAuthenticationInstance("proxy.local", null, 3128, "http",
        "proxy", "Basic", new URL("http://realm.local/"), RequestorType.PROXY);
    assertEquals("bob", proxy.getUserName());
    assertArrayEquals("pw".toCharArray(), proxy.getPassword());
    assertNull("a server's challenge was answered with the proxy credentials", auth.requestPasswordAuthenticationInstance(
        "realm.local", null, 80, "http", "realm", "Basic", new URL("http://realm.local/"), RequestorType.SERVER));
  }
}
