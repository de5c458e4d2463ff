/*
 * Starts one server for the whole class with authentication enabled against a temporary user file,
 * then connects client drivers that log in with plain and DIGEST-MD5 mechanisms. The system
 * properties must be set before anything in the JVM reads the authentication settings, and
 * startServer asserts that they were. The server's accept callback puts each server-side driver
 * into a shared queue, and the tests poll it to check the subject. Mechanism overrides on the
 * client are static, so the test that sets them clears them again.
 */
package com.zalvavio.foundation.security.login.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * SASL login: the server checks the password against its user repository (the internal user
 * file). Authentication settings are read once per JVM, so this class sets them before anything
 * loads them.
 */
public class SASLLoginTest
{
  private static File sUsers;
  private static int sPort;
  private static fServerDriver sServer;
  /**
   * Filled on the server's own thread by the accept callback; tests take only the entry their own
   * login caused, with a timeout.
   */
  private static final BlockingQueue<fDriver> sAccepted = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void startServer() throws Exception
  {
    sUsers = File.createTempFile("users", ".txt");
    System.setProperty("Nirvana.auth.enabled", "Y");
    System.setProperty("Nirvana.auth.filedirectory.path", sUsers.getPath());
    // Alice's entry stores a hash made by the repository adapter itself, so the server checks
    // "secret" with the same hashing.
    Files.write(sUsers.toPath(), ("* test users\nuser:alice:$6a$" + fSAGInternalUserRepositoryAdapter.hashedPassword("alice", "secret") + "\n").getBytes());
    // Fails early if some other class in the JVM loaded the authentication settings before these
    // properties were set.
    assertTrue("authentication settings were read before this test set them", fAuthentication.isEnabledDirectory());
    // Binding port 0 lets the system pick a free port; the socket is closed again so the server
    // can bind that port.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      sPort = s.getLocalPort();
    }
    fBaseDriverConfig config = new fBaseDriverConfig("sasl-test", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", sPort, true);
    config.setAllowNIO(false);
    sServer = fServerDriverFactory.getServerDriver("sasl-test", config, (driver, server) -> sAccepted.add(driver));
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    sServer.close();
    sUsers.delete();
  }

  private static fDriver login(String user, String password) throws Exception
  {
    // Each call opens its own connection and returns it open; callers must close it.
    fDriverFactory factory = new fDriverFactory(user, password, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
    factory.addConnection("nsp://127.0.0.1:" + sPort);
    return factory.connect(false);
  }

  @Test(timeout = 20000)
  public void plainLoginChecksTheRepository() throws Exception
  {
    fDriver client = login("alice", "secret");
    try
    {
      // The accept callback may run after connect has returned, so this waits up to ten seconds;
      // null means no connection was accepted.
      fDriver serverSide = sAccepted.poll(10, TimeUnit.SECONDS);
      assertNotNull(serverSide);
      assertEquals("alice", serverSide.getSubject().getUser());
      assertTrue(serverSide.getSubject().isAuthenticated());
    }
    finally
    {
      client.close();
    }
    try
    {
      // A wrong password must make connect throw fAuthenticationException, so close and fail are
      // never reached.
      login("alice", "wrong").close();
      fail("a wrong password was accepted");
    }
    catch (fAuthenticationException expected)
    {
    }
  }

  /** DIGEST-MD5 runs the JDK SASL server against the stored hash, so the client pre-hashes. */
  @Test(timeout = 20000)
  public void digestLoginWithPrehashedPassword() throws Exception
  {
    // Both settings are static and would leak into later logins, hence the reset in finally.
    SASLClientLoginContext.setMechOverride("DIGEST-MD5");
    SASLClientLoginContext.setPasswordPrehash(true);
    try
    {
      login("alice", "secret").close();
      // If no connection arrives, poll returns null and the dereference fails the test.
      assertEquals("alice", sAccepted.poll(10, TimeUnit.SECONDS).getSubject().getUser());
      try
      {
        login("alice", "wrong").close();
        fail("a wrong password was accepted");
      }
      catch (fAuthenticationException expected)
      {
      }
    }
    finally
    {
      SASLClientLoginContext.setMechOverride(null);
      SASLClientLoginContext.setPasswordPrehash(false);
    }
  }
}
