/*
 * Builds one SSLContext from stores loaded by path and keeps only its socket factory, then passes
 * every createSocket call through to that factory. Each socket it returns is then narrowed to the
 * chosen cipher suites. A subclass that uses the protected constructor must call init before any
 * socket is made, since every method reads the delegate factory that init sets.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * SSLSocketFactory built from a key store and a trust store given by path (either may be null:
 * then that side uses the JVM default), an optional certificate alias that picks the client key,
 * an optional protocol ("TLS" if null) and optional enabled cipher suites, set on every socket
 * made.
 */
public class fCustomSSLSocketFactory extends SSLSocketFactory
{
  /**
   * Delegate produced by init; every socket and the supported suite list come from it.
   */
  private SSLSocketFactory myFactory;
  /**
   * Null or empty means the delegate's own cipher defaults stay in force.
   */
  private String[] myEnabledCiphers;

  protected fCustomSSLSocketFactory()
  {
  }

  public fCustomSSLSocketFactory(String keyStore, String keyStorePassword, String certAlias, String trustStore, String trustStorePassword, String protocol, String[] enabledCiphers)
      throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException
  {
    init(keyStore, keyStorePassword, certAlias, trustStore, trustStorePassword, protocol, enabledCiphers);
  }

  protected void init(String keyStore, String keyStorePassword, String certAlias, String trustStore, String trustStorePassword, String protocol, String[] enabledCiphers)
      throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException
  {
    // Left null when no key store is given, and SSLContext.init then falls back to the installed
    // default key managers; trust managers are treated the same way.
    KeyManager[] keyManagers = null;
    if (keyStore != null)
    {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The store password both opens the store and recovers its private keys, so keys protected
      // by a different password cannot be used.
      kmf.init(loadStore(keyStore, keyStorePassword), toChars(keyStorePassword));
      keyManagers = kmf.getKeyManagers();
      for (int i = 0; i < keyManagers.length; i++)
      {
        // Only X509 managers are wrapped to apply the alias; any other kind is kept as the factory
        // made it.
        if (keyManagers[i] instanceof X509KeyManager)
          keyManagers[i] = new fCustomKeyManager((X509KeyManager) keyManagers[i], certAlias);
      }
    }
    TrustManager[] trustManagers = null;
    if (trustStore != null)
    {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(loadStore(trustStore, trustStorePassword));
      trustManagers = tmf.getTrustManagers();
    }
    SSLContext context = SSLContext.getInstance(protocol != null ? protocol : "TLS");
    // A null random source makes the context use its default SecureRandom.
    context.init(keyManagers, trustManagers, null);
    myFactory = context.getSocketFactory();
    myEnabledCiphers = enabledCiphers;
  }

  private static KeyStore loadStore(String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    // Uses the JVM's default store type, so each file must be in that format.
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // try-with-resources closes the stream even when load throws.
    try (InputStream in = fFile.openFileInputStream(path))
    {
      store.load(in, toChars(password));
    }
    return store;
  }

  private static char[] toChars(String password)
  {
    // A null password yields null, and KeyStore.load then skips the integrity check.
    return password == null ? null : password.toCharArray();
  }

  private Socket configure(Socket socket)
  {
    // Suites are set before the socket is handed out, so they apply to its first handshake; an
    // unsupported suite name makes setEnabledCipherSuites throw IllegalArgumentException.
    if (myEnabledCiphers != null && myEnabledCiphers.length > 0 && socket instanceof SSLSocket)
      ((SSLSocket) socket).setEnabledCipherSuites(myEnabledCiphers);
    return socket;
  }

  public Socket createSocket() throws IOException
  {
    return configure(myFactory.createSocket());
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
  {
    return configure(myFactory.createSocket(socket, host, port, autoClose));
  }

  public Socket createSocket(String host, int port) throws IOException
  {
    return configure(myFactory.createSocket(host, port));
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    return configure(myFactory.createSocket(host, port, localHost, localPort));
  }

  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    return configure(myFactory.createSocket(host, port));
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    return configure(myFactory.createSocket(address, port, localAddress, localPort));
  }

  public String[] getDefaultCipherSuites()
  {
    // With enabled ciphers {"TLS_AES_128_GCM_SHA256"} this reports that one suite as the default;
    // otherwise it reports the delegate's defaults.
    return myEnabledCiphers != null && myEnabledCiphers.length > 0 ? myEnabledCiphers : myFactory.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites()
  {
    return myFactory.getSupportedCipherSuites();
  }
}
