package com.zalvavio.foundation.drivers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * J24: a server driver from fServerDriverFactory and a client driver from fDriverFactory connect on
 * loopback, log in and exchange data both ways.
 */
public class fDriverLoopbackTest
{
  static final String PASSWORD = "changeit";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A JKS key store holding a self-signed key for localhost, made with the project's generator. */
  static File makeKeyStore(File dir) throws Exception
  {
    fCertGenerator gen = fJDKHelper.getCertGenerator();
    gen.init("RSA", "SHA256withRSA");
    gen.generate(2048);
    Certificate cert = gen.getSelfCertificate("localhost", "test", "test", "here", "here", "GB", 3600);
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    ks.setKeyEntry("server", gen.getPrivateKey(), PASSWORD.toCharArray(), new Certificate[] { cert });
    File file = new File(dir, "keystore.jks");
    try (FileOutputStream out = new FileOutputStream(file))
    {
      ks.store(out, PASSWORD.toCharArray());
    }
    return file;
  }

  static fSSLConfig sslConfig(String name, PROTOCOL_IDENTIFIER protocol, int port, File store)
  {
    fSSLConfig config = new fSSLConfig(name, protocol, "127.0.0.1", port);
    config.setKeyStore(store.getPath());
    config.setKeyStorePassword(PASSWORD);
    config.setTrustStore(store.getPath());
    config.setTrustStorePassword(PASSWORD);
    config.setAllowNIO(false);
    return config;
  }

  /** The client side SSL settings: trust the test key store. */
  static fSslCertificateConfiguration trust(File store)
  {
    return new fSslCertificateConfiguration()
    {
      public boolean isSSLConfigured() { return true; }
      public String getKeyStorePath() { return null; }
      public String getKeyStorePassword() { return null; }
      public String getCertificateAlias() { return null; }
      public String getTrustStorePath() { return store.getPath(); }
      public String getTrustStorePassword() { return PASSWORD; }
      public String[] getEnabledCiphers() { return null; }
      public String getSslProtocol() { return null; }
    };
  }

  /** Connects a client (no password) to the URL and returns the server side driver after login. */
  static fDriver[] connect(String url, fSslCertificateConfiguration ssl, BlockingQueue<fDriver> accepted) throws Exception
  {
    fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
    if (ssl != null)
      factory.configureSSL(ssl);
    factory.addConnection(url);
    fDriver client = factory.connect(false);
    assertNotNull(client);
    fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
    assertNotNull("server did not accept the login", serverSide);
    return new fDriver[] { client, serverSide };
  }
  static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** Starts a server driver whose accepted (logged in) drivers go to the returned queue's owner. */
  static fServerDriver startServer(fBaseDriverConfig config, BlockingQueue<fDriver> accepted) throws IOException
  {
    return fServerDriverFactory.getServerDriver(config.getName(), config, (driver, server) -> accepted.add(driver));
  }

  static void exchange(fDriver client, fDriver server) throws IOException
  {
    fEventOutputStream out = (fEventOutputStream) client.getOutputStream();
    out.writeString("ping");
    out.writeLong(1234567890123L);
    out.flush();
    fEventInputStream in = (fEventInputStream) server.getInputStream();
    assertEquals("ping", in.readString());
    assertEquals(1234567890123L, in.readLong());
    fEventOutputStream back = (fEventOutputStream) server.getOutputStream();
    back.writeString("pong");
    back.flush();
    assertEquals("pong", ((fEventInputStream) client.getInputStream()).readString());
  }

  @Test(timeout = 30000)
  public void nspLoginWithoutPassword() throws Exception
  {
    int port = freePort();
    fBaseDriverConfig config = new fBaseDriverConfig("nsp-test", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", port, true);
    config.setAllowNIO(false);
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    fServerDriver server = startServer(config, accepted);
    fDriver client = null;
    try
    {
      fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
      factory.addConnection("nsp://127.0.0.1:" + port);
      client = factory.connect(false);
      assertNotNull(client);
      fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
      assertNotNull("server did not accept the login", serverSide);
      assertEquals("alice", serverSide.getSubject().getUser());
      assertEquals(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE, client.getLoginResponse().getRelease());
      exchange(client, serverSide);
    }
    finally
    {
      if (client != null)
        client.close();
      server.close();
    }
  }

  @Test(timeout = 30000)
  public void nspsWithTestKeyStore() throws Exception
  {
    int port = freePort();
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    File store = makeKeyStore(tmp.getRoot());
    fServerDriver server = startServer(sslConfig("nsps-test", PROTOCOL_IDENTIFIER.nsps, port, store), accepted);
    fDriver[] pair = null;
    try
    {
      pair = connect("nsps://localhost:" + port, trust(store), accepted);
      assertTrue(pair[0].isSecure());
      exchange(pair[0], pair[1]);
    }
    finally
    {
      if (pair != null)
        pair[0].close();
      server.close();
    }
  }

  @Test(timeout = 30000)
  public void nhpNativeSession() throws Exception
  {
    int port = freePort();
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    fHTTPConfig config = new fHTTPConfig("nhp-test", "127.0.0.1", port);
    config.setAllowNIO(false);
    fServerDriver server = startServer(config, accepted);
    fDriver[] pair = null;
    try
    {
      pair = connect("nhp://127.0.0.1:" + port, null, accepted);
      assertEquals(PROTOCOL_IDENTIFIER.nhp, pair[1].getProtocolIdentifier());
      exchange(pair[0], pair[1]);
    }
    finally
    {
      if (pair != null)
        pair[0].close();
      server.close();
    }
  }

  @Test(timeout = 30000)
  public void nhpsNativeSession() throws Exception
  {
    int port = freePort();
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    File store = makeKeyStore(tmp.getRoot());
    fServerDriver server = startServer(sslConfig("nhps-test", PROTOCOL_IDENTIFIER.nhps, port, store), accepted);
    fDriver[] pair = null;
    try
    {
      pair = connect("nhps://localhost:" + port, trust(store), accepted);
      assertEquals(PROTOCOL_IDENTIFIER.nhps, pair[1].getProtocolIdentifier());
      exchange(pair[0], pair[1]);
    }
    finally
    {
      if (pair != null)
        pair[0].close();
      server.close();
    }
  }
}
