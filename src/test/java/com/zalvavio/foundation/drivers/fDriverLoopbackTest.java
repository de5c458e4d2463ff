/*
 * Starts real server drivers on loopback and connects client drivers to them over nsp, nsps, nhp,
 * nhps and shm, and by a server-to-server Diffie-Hellman login. Each of these checks the login
 * details and a round trip of typed data. Other tests join two in-process loop connections, and
 * drive WebSocket, comet and long poll sessions through raw sockets that write HTTP by hand. Each
 * server's logged-in drivers go into the accepted queue, and the server and client fields are
 * closed after every test.
 */
package com.zalvavio.foundation.drivers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.io.fLoopConnectionAsyncReadHandler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.drivers.nio.fExtendedDriverFactory;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.publickeycyrptography.KeyStoreManager;

/**
 * A server driver from fServerDriverFactory and a client driver from fDriverFactory connect on
 * loopback, log in and exchange data both ways.
 */
public class fDriverLoopbackTest
{
  static final String PASSWORD = "changeit";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by the server's accept callback; tests poll it with a timeout, so a login that never
   * completes shows up as null.
   */
  final BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
  fServerDriver server;
  fDriver client;

  @After
  public void stop() throws IOException
  {
    // Runs after every test, passed or failed, so sockets and driver threads do not carry over to
    // the next test; client stays null when the connect failed.
    if (client != null)
      client.close();
    if (server != null)
      server.close();
  }

  /** A JKS key store holding a self-signed key for localhost, made with the project's generator. */
  static File makeKeyStore(File dir) throws Exception
  {
    fCertGenerator gen = fJDKHelper.getCertGenerator();
    // A 2048-bit RSA key with SHA256withRSA signatures; the certificate is made for localhost,
    // which the nsps and nhps tests depend on.
    gen.init("RSA", "SHA256withRSA");
    gen.generate(2048);
    Certificate cert = gen.getSelfCertificate("localhost", "test", "test", "here", "here", "GB", 3600);
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    // The private key and its one-certificate chain are stored under alias server; the same
    // password guards the entry and the store.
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
    // The one file serves as both key store and trust store, so the server presents the test
    // certificate and also trusts it.
    fSSLConfig config = new fSSLConfig(name, protocol, "127.0.0.1", port);
    config.setKeyStore(store.getPath());
    config.setKeyStorePassword(PASSWORD);
    config.setTrustStore(store.getPath());
    config.setTrustStorePassword(PASSWORD);
    // Blocking sockets rather than the NIO driver.
    config.setAllowNIO(false);
    return config;
  }

  /** The client side SSL settings: trust the test key store. */
  static fSslCertificateConfiguration trust(File store)
  {
    // Only the trust store is given; the other methods return null.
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

  /**
   * Starts a server driver and connects a client (no password) to the URL; returns the client and
   * the server side driver after login.
   */
  fDriver[] session(com.zalvavio.foundation.drivers.configuration.fDriverConfig config, String url, fSslCertificateConfiguration ssl) throws Exception
  {
    server = startServer(config, accepted);
    // No password, and the factory is given LOWEST_SUPPORT_RELEASE.
    fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
    if (ssl != null)
      factory.configureSSL(ssl);
    factory.addConnection(url);
    client = factory.connect(false);
    assertNotNull(client);
    // A null after 10 s means no logged-in driver reached the accept callback.
    fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
    assertNotNull("server did not accept the login", serverSide);
    return new fDriver[] { client, serverSide };
  }

  static int freePort() throws IOException
  {
    // Port 0 makes the system choose a free port; the socket is closed so the driver can bind it.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** Starts a server driver whose accepted (logged in) drivers go to the returned queue's owner. */
  static fServerDriver startServer(com.zalvavio.foundation.drivers.configuration.fDriverConfig config, BlockingQueue<fDriver> accepted) throws IOException
  {
    // The accept callback receives each logged-in driver and the server; only the driver is kept.
    return fServerDriverFactory.getServerDriver(config.getName(), config, (driver, server) -> accepted.add(driver), config.getProtocolIdentifier());
  }

  static void exchange(fDriver client, fDriver server) throws IOException
  {
    fEventOutputStream out = (fEventOutputStream) client.getOutputStream();
    out.writeString("ping");
    // 1234567890123 is above the int limit of 2147483647, so the round trip shows that all 64 bits
    // of the long are carried.
    out.writeLong(1234567890123L);
    out.flush();
    fEventInputStream in = (fEventInputStream) server.getInputStream();
    // Reads come in the order of the writes: the string, then the long.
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
    fDriver[] pair = session(config, "nsp://127.0.0.1:" + port, null);
    // The server side subject carries the user name the client factory was made with.
    assertEquals("alice", pair[1].getSubject().getUser());
    // The factory was given LOWEST_SUPPORT_RELEASE, yet the login response must carry
    // HIGHEST_SUPPORT_RELEASE.
    assertEquals(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE, pair[0].getLoginResponse().getRelease());
    exchange(pair[0], pair[1]);

    // a password asks for SASL; a server that does not authenticate redirects to the simple login
    fDriverFactory withPassword = new fDriverFactory("bob", "secret", ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
    withPassword.addConnection("nsp://127.0.0.1:" + port);
    // Connect and close at once; the login alone puts a second driver in the queue, and its
    // subject must carry the second user name.
    withPassword.connect(false).close();
    assertEquals("bob", accepted.poll(10, TimeUnit.SECONDS).getSubject().getUser());
  }

  @Test(timeout = 30000)
  public void nspsWithTestKeyStore() throws Exception
  {
    int port = freePort();
    File store = makeKeyStore(tmp.getRoot());
    // The URL names localhost to match the certificate, unlike the next test.
    fDriver[] pair = session(sslConfig("nsps-test", PROTOCOL_IDENTIFIER.nsps, port, store), "nsps://localhost:" + port, trust(store));
    assertTrue(pair[0].isSecure());
    exchange(pair[0], pair[1]);
  }

  /** The server certificate names localhost only, so a client that asked for 127.0.0.1 refuses it. */
  @Test(timeout = 30000)
  public void nspsRefusesCertificateForAnotherHost() throws Exception
  {
    int port = freePort();
    File store = makeKeyStore(tmp.getRoot());
    server = startServer(sslConfig("nsps-host-test", PROTOCOL_IDENTIFIER.nsps, port, store), accepted);
    fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
    factory.configureSSL(trust(store));
    factory.addConnection("nsps://127.0.0.1:" + port);
    try
    {
      // The refusal may come as an exception or as a null return; both leave client null.
      client = factory.connect(false);
    }
    catch (Exception expected)
    {
    }
    assertNull(client);
    // No login reaches the server within one second.
    assertNull(accepted.poll(1, TimeUnit.SECONDS));
  }

  @Test(timeout = 30000)
  public void nhpNativeSession() throws Exception
  {
    int port = freePort();
    // non-blocking, so the server speaks HTTP 1.1 (the nhps test below covers the blocking 1.0 path)
    fDriver[] pair = session(new fHTTPConfig("nhp-test", "127.0.0.1", port), "nhp://127.0.0.1:" + port, null);
    // The server side driver must report nhp.
    assertEquals(PROTOCOL_IDENTIFIER.nhp, pair[1].getProtocolIdentifier());
    exchange(pair[0], pair[1]);
  }

  @Test(timeout = 30000)
  public void nhpsNativeSession() throws Exception
  {
    int port = freePort();
    File store = makeKeyStore(tmp.getRoot());
    // Also a blocking driver, since sslConfig turns NIO off.
    fDriver[] pair = session(sslConfig("nhps-test", PROTOCOL_IDENTIFIER.nhps, port, store), "nhps://localhost:" + port, trust(store));
    assertEquals(PROTOCOL_IDENTIFIER.nhps, pair[1].getProtocolIdentifier());
    exchange(pair[0], pair[1]);
    // The server ends the session first: a TLS client closing an open HTTP response waits
    // for the server's close.
    pair[1].close();
  }

  /** Server to server login: a signed Diffie-Hellman exchange with the realm's key store. */
  @Test(timeout = 30000)
  public void nspDiffieHellmanLogin() throws Exception
  {
    // A static manager for the realm, given a store file in the temp folder; it is stopped in
    // finally so it does not outlive the test.
    KeyStoreManager.start("realmA", new File(tmp.getRoot(), "realm.jks").getPath());
    int port = freePort();
    fBaseDriverConfig config = new fBaseDriverConfig("dh-test", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", port, true);
    config.setAllowNIO(false);
    server = startServer(config, accepted);
    try
    {
      // The extended factory logs in as the realm, not as a user.
      client = fExtendedDriverFactory.connect(new fConnectionDetails("nsp://127.0.0.1:" + port), "realmA", false);
      fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
      assertNotNull(serverSide);
      // A realm login must arrive as a UM_SERVER connection whose subject is the realm name.
      assertEquals(ConnectionMode.UM_SERVER, serverSide.getLoginResponse().getConnectionMode());
      assertEquals("realmA", serverSide.getSubject().getUser());
      exchange(client, serverSide);
    }
    finally
    {
      KeyStoreManager.stop();
    }
  }

  @Test(timeout = 30000)
  public void nspNonBlockingServer() throws Exception
  {
    int port = freePort();
    fBaseDriverConfig config = new fBaseDriverConfig("nio-test", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", port, true);
    config.setAllowNIO(true);
    fDriver[] pair = session(config, "nsp://127.0.0.1:" + port, null);
    // With NIO allowed, the factory returns the channel server driver.
    assertTrue(server instanceof com.zalvavio.foundation.drivers.nio.fServerChannelDriver);
    exchange(pair[0], pair[1]);

    // bytes not yet flushed are sent when the server's stream is closed, then the connection ends
    OutputStream out = ((com.zalvavio.foundation.drivers.nio.fChannelDriver) pair[1]).getNIOOutputStream();
    out.write("bye".getBytes(StandardCharsets.US_ASCII));
    out.close();
    DataInputStream in = new DataInputStream(pair[0].getInputStream());
    byte[] data = new byte[3];
    in.readFully(data);
    assertEquals("bye", new String(data, StandardCharsets.US_ASCII));
    // The end of the connection may show as -1 or as an IOException; either passes.
    try
    {
      assertEquals(-1, in.read());
    }
    catch (IOException ended)
    {
    }
  }

  @Test(timeout = 30000)
  public void shmLoginWithoutPassword() throws Exception
  {
    File dir = tmp.newFolder("shm");
    // The URL carries the directory the server config was given.
    fDriver[] pair = session(new fSharedMemoryConfig("shm-test", dir.getPath(), 64 * 1024), "shm://" + dir.getPath(), null);
    assertEquals(PROTOCOL_IDENTIFIER.shm, pair[1].getProtocolIdentifier());
    exchange(pair[0], pair[1]);
  }

  /** The in-process transport: a pair of loop connections over local drivers. */
  @Test(timeout = 10000)
  public void loopConnectionPair() throws Exception
  {
    TransportTestEvent.Factory factory = new TransportTestEvent.Factory();
    fLoopConnection client = new fLoopConnection(new fSubject("alice@localhost"), new fLocalDriver("127.0.0.1", 1), factory);
    // This constructor takes the first connection as its peer, joining the two; what is written on
    // one is read on the other.
    fLoopConnection realm = new fLoopConnection(new fSubject("realm@localhost"), client, new fLocalDriver("127.0.0.1", 2), factory);
    // A loop URL must map to the loop driver type.
    assertEquals(PROTOCOL_IDENTIFIER.loop, new fConnectionDetails("loop://localhost").getDriverType());
    client.write(new TransportTestEvent("ping"));
    assertEquals("ping", ((TransportTestEvent) realm.read()).getText());
    realm.write(new TransportTestEvent("pong"));
    assertEquals("pong", ((TransportTestEvent) client.read()).getText());
    realm.close();
    // Closing one side must end the other.
    assertFalse(client.isAlive());
  }

  /** Events that arrive while a loop connection's read handler is paused are handed on once it resumes. */
  @Test(timeout = 10000)
  public void loopReadHandlerDeliversAfterUnpause() throws Exception
  {
    TransportTestEvent.Factory factory = new TransportTestEvent.Factory();
    fLoopConnection client = new fLoopConnection(new fSubject("alice@localhost"), new fLocalDriver("127.0.0.1", 1), factory);
    fLoopConnection realm = new fLoopConnection(new fSubject("realm@localhost"), client, new fLocalDriver("127.0.0.1", 2), factory);
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    // The event is written before any handler is registered, so it waits to be delivered.
    client.write(new TransportTestEvent("ping"));
    realm.registerHandler(new fConnectionHandler()
    {
      public void readEventHandler(fBaseEvent e) { received.add(((TransportTestEvent) e).getText()); }
      public void closeHandler() { }
      public String getName() { return "realm"; }
    });
    fLoopConnectionAsyncReadHandler reader = new fLoopConnectionAsyncReadHandler(realm);
    reader.pauseStream();
    // The data is signalled while the handler is paused; delivery must wait for unPauseStream and
    // then happen with no further dataReady.
    reader.dataReady();
    reader.unPauseStream();
    assertEquals("ping", received.poll(5, TimeUnit.SECONDS));
    realm.close();
  }

  /** Reads an HTTP response header (up to the blank line) from a raw socket. */
  static String readResponseHeader(InputStream in) throws IOException
  {
    StringBuilder header = new StringBuilder();
    // One byte per read, so nothing after the blank line is taken from the socket: chunked bodies,
    // WebSocket frames and long poll data are read from the same stream afterwards. Each byte
    // becomes one char, as in ISO-8859-1.
    while (!header.toString().endsWith("\r\n\r\n"))
    {
      int b = in.read();
      if (b < 0)
        throw new IOException("closed after: " + header);
      header.append((char) b);
    }
    return header.toString();
  }

  /** Waits until the driver's input stream has bytes, then reads them all. */
  static String readAvailable(fDriver driver) throws Exception
  {
    InputStream in = driver.getInputStream();
    long end = System.currentTimeMillis() + 10000;
    // Waits up to 10 s for the first bytes; whatever has come by then is read in one call.
    while (in.available() == 0 && System.currentTimeMillis() < end)
      Thread.sleep(10);
    byte[] data = new byte[in.available()];
    int n = in.read(data, 0, data.length);
    return new String(data, 0, n, StandardCharsets.UTF_8);
  }

  @Test(timeout = 30000)
  public void webSocketUpgrade() throws Exception
  {
    int port = freePort();
    server = startServer(new fHTTPConfig("ws-test", "127.0.0.1", port), accepted);
    try (Socket socket = new Socket("127.0.0.1", port))
    {
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      out.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      String response = readResponseHeader(in);
      // 101 Switching Protocols: from here on the socket carries WebSocket frames.
      assertTrue(response, response.startsWith("HTTP/1.1 101"));
      assertTrue(response, response.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
      fDriver ws = accepted.poll(10, TimeUnit.SECONDS);
      assertEquals(PROTOCOL_IDENTIFIER.ws, ws.getProtocolIdentifier());

      // a masked binary frame from the client
      byte[] mask = { 1, 2, 3, 4 };
      byte[] payload = "hello".getBytes(StandardCharsets.US_ASCII);
      // 0x82 is the final-fragment bit 0x80 plus opcode 2, binary; the second byte sets the mask
      // bit 0x80 and a length of 5, giving 0x85, since lengths up to 125 fit in those seven bits.
      out.write(new byte[] { (byte) 0x82, (byte) (0x80 | payload.length) });
      out.write(mask);
      for (int i = 0; i < payload.length; i++)
        out.write(payload[i] ^ mask[i % 4]);
      out.flush();
      assertEquals("hello", readAvailable(ws));

      ws.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
      ws.getOutputStream().flush();
      // The server's frame starts with 0x81, a final text frame, then length 5 without the mask
      // bit: server frames are not masked, so the payload follows as sent.
      assertEquals(0x81, in.read());
      assertEquals(5, in.read());
      byte[] reply = new byte[5];
      for (int i = 0; i < 5; i++)
        reply[i] = (byte) in.read();
      assertEquals("world", new String(reply, StandardCharsets.US_ASCII));

      // a ping before a data frame is skipped whole, and a frame read in parts is unmasked right
      out.write(new byte[] { (byte) 0x89, (byte) 0x80 });
      out.write(mask);
      payload = "hello world".getBytes(StandardCharsets.US_ASCII);
      out.write(new byte[] { (byte) 0x82, (byte) (0x80 | payload.length) });
      out.write(mask);
      for (int i = 0; i < payload.length; i++)
        out.write(payload[i] ^ mask[i % 4]);
      out.flush();
      InputStream wsIn = ws.getInputStream();
      long end = System.currentTimeMillis() + 10000;
      while (wsIn.available() == 0 && System.currentTimeMillis() < end)
        Thread.sleep(10);
      byte[] data = new byte[payload.length];
      assertEquals(5, wsIn.read(data, 0, 5));
      // The second read starts at payload byte 5, which must be unmasked with mask[5 % 4], that is
      // mask[1] = 2, not mask[0].
      assertEquals(6, wsIn.read(data, 5, 6));
      assertEquals("hello world", new String(data, StandardCharsets.US_ASCII));
      ws.close();
    }
  }

  /** One framed message of a comet or long poll session: the query parameters, then "&" and the body. */
  static String readFrame(fDriver session) throws IOException
  {
    DataInputStream in = new DataInputStream(session.getInputStream());
    // A four-byte big-endian length, then that many bytes.
    byte[] frame = new byte[in.readInt()];
    in.readFully(frame);
    return new String(frame, StandardCharsets.US_ASCII);
  }

  static Socket request(int port, String head, String body) throws IOException
  {
    Socket socket = new Socket("127.0.0.1", port);
    // Reads on this socket fail after 10 s instead of hanging.
    socket.setSoTimeout(10000);
    // Content-Length is always added, 0 for an empty body, so the head must end each of its lines
    // with CRLF, and the blank line after Content-Length ends the header. The length counts chars,
    // which equals bytes for ASCII.
    socket.getOutputStream().write((head + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
    socket.getOutputStream().flush();
    return socket;
  }

  /** Reads from the stream until the text has arrived. */
  static void awaitText(InputStream in, String text) throws IOException
  {
    StringBuilder seen = new StringBuilder();
    // Searches all the text read so far, since the data can sit among framing such as chunk size
    // lines.
    while (!seen.toString().contains(text))
    {
      int b = in.read();
      if (b < 0)
        fail("stream ended before " + text + " in: " + seen);
      seen.append((char) b);
    }
  }

  @Test(timeout = 30000)
  public void cometChunkedSession() throws Exception
  {
    int port = freePort();
    server = startServer(new fHTTPConfig("comet-test", "127.0.0.1", port), accepted);
    String cookie = "Cookie: nirvana_1=cometsession\r\n";
    // The fields follow fHTTPHeader: Connection-Type JC, UM-Comet chunked, which sets its
    // isCometChunking flag, and a Cookie line naming the session, sent on every request of it.
    try (Socket stream = request(port, "GET /?open HTTP/1.1\r\nConnection-Type: JC\r\nUM-Comet: chunked\r\n" + cookie, ""))
    {
      InputStream in = stream.getInputStream();
      String response = readResponseHeader(in);
      assertTrue(response, response.startsWith("HTTP/1.1 200") && response.contains("Transfer-Encoding: chunked"));
      fDriver comet = accepted.poll(10, TimeUnit.SECONDS);
      assertEquals(PROTOCOL_IDENTIFIER.comet, comet.getProtocolIdentifier());
      // The first frame is the query of the request line: fHTTPHeader takes the text from after
      // '?' up to the last space, so in "GET /?open HTTP/1.1" indexes 6 to 10 give open.
      assertEquals("open", readFrame(comet));

      // A JR request with UM-Request 1 carries the body hello into the same session, found by the
      // cookie.
      try (Socket post = request(port, "POST /?send HTTP/1.1\r\nConnection-Type: JR\r\nUM-Request: 1\r\n" + cookie, "hello"))
      {
        assertTrue(readResponseHeader(post.getInputStream()).startsWith("HTTP/1.1 200"));
      }
      assertEquals("send&hello", readFrame(comet));
      // a resent request is answered but not delivered again
      try (Socket resent = request(port, "POST /?send HTTP/1.1\r\nConnection-Type: JR\r\nUM-Request: 1\r\n" + cookie, "hello"))
      {
        readResponseHeader(resent.getInputStream());
        // Checked only after the resent request's response header has come.
        assertEquals(0, comet.getInputStream().available());
      }

      comet.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
      comet.getOutputStream().flush();
      // The server's write reaches the chunked response still open on the first request.
      awaitText(in, "world");
      comet.close();
    }
  }

  @Test(timeout = 30000)
  public void longPollSession() throws Exception
  {
    int port = freePort();
    server = startServer(new fHTTPConfig("lp-test", "127.0.0.1", port), accepted);
    String cookie = "Cookie: nirvana_1=pollsession\r\n";
    // UM-Comet longpoll opens a long poll session; this first request is answered and its socket
    // closed, while the session goes on in the driver.
    try (Socket open = request(port, "GET /?open HTTP/1.1\r\nConnection-Type: JC\r\nUM-Comet: longpoll\r\n" + cookie, ""))
    {
      assertTrue(readResponseHeader(open.getInputStream()).startsWith("HTTP/1.1 200"));
    }
    fDriver poll = accepted.poll(10, TimeUnit.SECONDS);
    assertEquals(PROTOCOL_IDENTIFIER.lp, poll.getProtocolIdentifier());
    assertEquals("open", readFrame(poll));

    try (Socket post = request(port, "POST /?send HTTP/1.1\r\nConnection-Type: JR\r\nUM-Request: 1\r\n" + cookie, "hello"))
    {
      assertTrue(readResponseHeader(post.getInputStream()).startsWith("HTTP/1.1 200"));
    }
    // Each request's query and body reach the one driver as frames, in order.
    assertEquals("send&hello", readFrame(poll));

    // a poll is held open until the server has something to send
    try (Socket wait = request(port, "GET /?wait HTTP/1.1\r\nConnection-Type: JR\r\nUM-Comet: longpoll,flush\r\n" + cookie, ""))
    {
      // The held request's own query arrives as a frame before it is answered; the flush flag in
      // UM-Comet sets isLongPollFlush in fHTTPHeader.
      assertEquals("wait", readFrame(poll));
      poll.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
      poll.getOutputStream().flush();
      InputStream in = wait.getInputStream();
      // The held request gets its response header only after the server has written, and the data
      // follows it.
      assertTrue(readResponseHeader(in).startsWith("HTTP/1.1 200"));
      awaitText(in, "world");
    }
    poll.close();
  }
}
