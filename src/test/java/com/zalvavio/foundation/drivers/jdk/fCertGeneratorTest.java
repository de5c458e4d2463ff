/*
 * Generates an RSA key pair and a self-signed certificate through the JDK helper and stores them
 * in a JKS key store. That store serves as both key store and trust store for a TLS server driver
 * on a free loopback port. A client driver configured with only the trust store connects, and a
 * string it writes must arrive at the accepted server driver.
 */
package com.zalvavio.foundation.drivers.jdk;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * The JDK helper's certificate generator (BouncyCastle) makes a self-signed certificate,
 * which a TLS server driver (here the non-blocking one) then presents to a client.
 */
public class fCertGeneratorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 30000)
  public void generatedCertificateServesTls() throws Exception
  {
    fCertGenerator gen = fJDKHelper.getCertGenerator();
    gen.init("RSA", "SHA256withRSA");
    gen.generate(2048);
    // The first name of the comma-separated list ends up as the CN, and the last argument is 24 *
    // 3600 = 86400.
    X509Certificate cert = gen.getSelfCertificate("localhost,127.0.0.1,realm.example", "unit", "org", "city", "state", "GB", 24 * 3600);
    // Verifying with its own public key shows the certificate is self-signed, and checkValidity
    // shows its validity period covers the current time.
    cert.verify(cert.getPublicKey());
    cert.checkValidity();
    assertTrue(cert.getSubjectX500Principal().getName().contains("CN=localhost"));
    Collection<List<?>> names = cert.getSubjectAlternativeNames();
    // Of the three names given, the test expects two subject alternative name entries.
    assertEquals(2, names.size());

    File store = new File(tmp.getRoot(), "tls.jks");
    KeyStore ks = KeyStore.getInstance("JKS");
    // load(null, null) creates an empty in-memory store, and the key entry pairs the private key
    // with a chain of one certificate.
    ks.load(null, null);
    ks.setKeyEntry("server", gen.getPrivateKey(), "secret".toCharArray(), new Certificate[] { cert });
    try (FileOutputStream out = new FileOutputStream(store))
    {
      ks.store(out, "secret".toCharArray());
    }

    int port;
    // Binding port 0 gets a free port from the OS, and closing the socket frees it for the server
    // to bind.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    fSSLConfig config = new fSSLConfig("tls-test", PROTOCOL_IDENTIFIER.nsps, "127.0.0.1", port);
    config.setKeyStore(store.getPath());
    config.setKeyStorePassword("secret");
    // The same file serves as trust store because it holds the self-signed certificate that the
    // server uses.
    config.setTrustStore(store.getPath());
    config.setTrustStorePassword("secret");
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    fServerDriver server = fServerDriverFactory.getServerDriver("tls-test", config, (d, s) -> accepted.add(d));
    try
    {
      // With an nsps config, the factory returns the non-blocking TLS server driver.
      assertTrue(server instanceof com.zalvavio.foundation.drivers.nio.fSSLServerChannelDriver);
      fDriverFactory factory = new fDriverFactory("bob", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
      // TrustStore gives no key store path, only the trust store and its password.
      factory.configureSSL(new TrustStore(store.getPath(), "secret"));
      factory.addConnection("nsps://127.0.0.1:" + port);
      fDriver client = factory.connect(false);
      fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
      assertNotNull(serverSide);
      fEventOutputStream out = (fEventOutputStream) client.getOutputStream();
      out.writeString("over tls");
      out.flush();
      assertEquals("over tls", ((fEventInputStream) serverSide.getInputStream()).readString());
      client.close();
    }
    finally
    {
      server.close();
    }
  }

  /**
   * Returns only a trust store path and password, and reports SSL as configured. Every other
   * setting is null.
   */
  static class TrustStore implements com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration
  {
    private final String path;
    private final String password;

    TrustStore(String path, String password)
    {
      this.path = path;
      this.password = password;
    }

    public boolean isSSLConfigured() { return true; }
    public String getKeyStorePath() { return null; }
    public String getKeyStorePassword() { return null; }
    public String getCertificateAlias() { return null; }
    public String getTrustStorePath() { return path; }
    public String getTrustStorePassword() { return password; }
    public String[] getEnabledCiphers() { return null; }
    public String getSslProtocol() { return null; }
  }
}
