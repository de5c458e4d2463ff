/*
 * Tests the multicast transport in three parts. The first test starts a TCP server and a multicast
 * stream, and connects a client whose factory routes multicast out of band messages to an
 * fMulticastClient. It waits until the receiver has an input stream, then checks that bytes
 * written to the stream arrive there. A buffer test feeds ids out of order into a buffer manager.
 * A signature test checks that signed packets are rejected when changed or when signed with
 * another cookie.
 */
package com.zalvavio.foundation.drivers.multicast;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import com.zalvavio.foundation.drivers.TransportTestEvent;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.multicast.client.fBufferManager;
import com.zalvavio.foundation.drivers.multicast.client.fBufferStreamHandler;
import com.zalvavio.foundation.drivers.multicast.client.fBufferSynchronisation;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * A multicast stream sends, AES encrypted and signed, to a receiver that got the key and
 * cookie over its TCP connection to the server. Java does not count the loopback interface as
 * multicast capable, so the stream uses this host's first multicast interface with a time to live
 * of 0, which keeps the packets on this host.
 */
public class fMulticastTest
{
  private static final short STREAM = 7;

  /**
   * Returns the first IPv4 address of the first interface that is up, multicast capable and not
   * loopback. It returns null when there is none, and Assume then skips the test that uses it.
   */
  private static InetAddress multicastAddressOfThisHost() throws IOException
  {
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
    {
      if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback())
      {
        for (InetAddress address : Collections.list(ni.getInetAddresses()))
        {
          if (address instanceof Inet4Address)
            return address;
        }
      }
    }
    return null;
  }

  /** Keeps reading a connection so its out of band messages are handled. */
  private static void readLoop(fConnection connection)
  {
    // Read results are discarded. The loop ends when the connection dies or read throws, and as a
    // daemon the thread cannot hold the JVM open.
    Thread t = new Thread(() -> {
      try
      {
        while (connection.isAlive())
          connection.read();
      }
      catch (IOException ended)
      {
      }
    }, "reader " + connection.getID());
    t.setDaemon(true);
    t.start();
  }

  private static fConnection connection(fDriver driver, TransportTestEvent.Factory factory)
  {
    // Unlike the helper in fMultiplexTest, this one neither sets the factory on the streams nor
    // starts a reader.
    return new fConnection(driver, (fEventOutputStream) driver.getOutputStream(), (fEventInputStream) driver.getInputStream(), factory, true);
  }

  @Test(timeout = 30000)
  public void aesStreamReachesReceiver() throws Exception
  {
    InetAddress local = multicastAddressOfThisHost();
    Assume.assumeNotNull(local);
    int port;
    // The ports come from briefly bound sockets: a UDP one for the multicast stream and a TCP one
    // for the server.
    try (DatagramSocket s = new DatagramSocket(0))
    {
      port = s.getLocalPort();
    }
    int tcpPort;
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      tcpPort = s.getLocalPort();
    }
    fBaseDriverConfig tcp = new fBaseDriverConfig("mc-tcp", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", tcpPort, true);
    tcp.setAllowNIO(false);
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    fServerDriver tcpServer = fServerDriverFactory.getServerDriver("mc-tcp", tcp, (d, s) -> accepted.add(d));
    fMulticastConfig config = new fMulticastConfig("239.255.42.42", port, local.getHostAddress(), 0, 1, 3);
    config.setTTL(0);
    config.setLocalBindingAdapter(local.getHostAddress());
    // The stream is registered with the process-wide manager under STREAM, which is why the
    // finally block deletes it by that id.
    fMulticastServer stream = fMulticastManager.getInstance().createStream(STREAM, config, "test");
    // A one-element array lets the anonymous factory below, built before the receiver exists,
    // reach the receiver once it is assigned. A plain local variable would have to be effectively
    // final.
    fMulticastClient[] receiver = new fMulticastClient[1];
    try
    {
      fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
      factory.addConnection("nsp://127.0.0.1:" + tcpPort);
      fConnection clientCon = connection(factory.connect(false), new TransportTestEvent.Factory()
      {
        // the receiver is not registered with the process-wide manager (the stream is), so its
        // out of band messages are handed to it here
        public fBaseEvent read(fConnection con, fOutOfBandEventHandler[] handlers) throws IOException
        {
          fEventInputStream in = con.getInputStream();
          int id = in.readInt();
          if (id != fBaseEventFactory.OOB_MULTICAST_REQUEST)
            return read(in, id);
          // The short that follows the id is passed on with the connection. readLoop(clientCon)
          // starts only after receiver[0] is assigned further down.
          receiver[0].readOOBMessage(con, in.readShort());
          return null;
        }
      });
      fConnection serverCon = connection(accepted.poll(10, TimeUnit.SECONDS), new TransportTestEvent.Factory());
      // The server end joins the stream and gets its own read loop, so its out of band traffic is
      // processed too.
      stream.addConnection(serverCon);
      readLoop(serverCon);

      BlockingQueue<String> ready = new LinkedBlockingQueue<>();
      receiver[0] = new fMulticastClient(STREAM, config, clientCon, new fAsyncReadListener()
      {
        public void dataReady() { ready.add("data"); }
        public void close() { }
      });
      readLoop(clientCon);
      // The receiver's input stream stays null until the exchange completes, so this polls every
      // 10 ms for up to 10 seconds.
      receiver[0].sendReady();
      long end = System.currentTimeMillis() + 10000;
      while (receiver[0].getInputStream() == null && System.currentTimeMillis() < end)
        Thread.sleep(10);
      assertNotNull("no key reached the receiver", receiver[0].getInputStream());

      OutputStream out = stream.getOutputStream();
      // The receiver's first 15 bytes must be the payload, so the marker written before it is not
      // part of what the receiver reads.
      out.write(fMulticastConstants.sMyMarker);
      out.write("hello multicast".getBytes(StandardCharsets.US_ASCII));
      out.flush();

      assertNotNull(ready.poll(10, TimeUnit.SECONDS));
      InputStream in = receiver[0].getInputStream();
      byte[] data = new byte[15];
      // "hello multicast" is 15 ASCII bytes. read may return fewer than asked, so each count is
      // added until all 15 are in.
      int n = 0;
      while (n < data.length)
        n += in.read(data, n, data.length - n);
      assertEquals("hello multicast", new String(data, StandardCharsets.US_ASCII));
      clientCon.close();
    }
    finally
    {
      // receiver[0] is still null if setup failed before the receiver was built.
      if (receiver[0] != null)
        receiver[0].close();
      fMulticastManager.getInstance().deleteStream(STREAM);
      tcpServer.close();
    }
  }

  /** A receiver's buffer manager with a backlog of 8, recording the ids it delivers in order. */
  private static class Backlog extends fBufferManager
  {
    final List<Long> delivered;

    Backlog(List<Long> delivered)
    {
      super(new fBufferStreamHandler()
      {
        // An overrun is recorded as -1, so any overrun would appear in delivered and fail the
        // equality asserts.
        public void bufferOverRun() { delivered.add(-1L); }
        public void push(fBuffer aBuffer) { delivered.add(aBuffer.getId()); }
        public int getBufferSize() { return 0; }
      }, new fBufferSynchronisation()
      {
        public void buffersInSync() { }
        public void reset() { }
      }, 8);
      this.delivered = delivered;
    }

    /**
     * Each id becomes a one-byte buffer pushed as if it had arrived from the network. The two
     * methods below expose the protected missing-packet calls.
     */
    void receive(long... ids)
    {
      for (long id : ids)
      {
        fBuffer b = new fBuffer();
        b.reset(id, new byte[1]);
        push(b);
      }
    }

    void requestMissing()
    {
      getMissing();
    }

    boolean missing()
    {
      return isMissingPacket();
    }
  }

  /** Buffers that arrive out of order after a missing packet request are all delivered in order. */
  @Test
  public void backlogDeliversAfterMissingRequest()
  {
    // a keep alive reports id 13 while 11 is expected; 12..18 wait in the backlog until 11 comes
    List<Long> delivered = new ArrayList<>();
    // Trace: 10 is delivered at once and 11 becomes expected. After the latest id of 13 and the
    // missing request, 12 to 18 are held. These seven buffers fit within the backlog of 8 until 11
    // arrives and releases them all in order, leaving nothing missing.
    Backlog buffers = new Backlog(delivered);
    buffers.receive(10);
    buffers.setLatestBufferId(13);
    buffers.requestMissing();
    buffers.receive(12, 13, 14, 15, 16, 17, 18, 11);
    assertEquals(Arrays.asList(10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L), delivered);
    assertFalse(buffers.missing());

    // after the request 19 arrives past the window, and is delivered once 12..18 came
    delivered = new ArrayList<>();
    buffers = new Backlog(delivered);
    buffers.receive(10);
    // Here the latest id is 12, so 11 is delivered on arrival. 19 is held rather than counted as
    // an overrun, since no -1 appears, and it goes out after 18.
    buffers.setLatestBufferId(12);
    buffers.requestMissing();
    buffers.receive(11, 19, 12, 13, 14, 15, 16, 17, 18);
    assertEquals(Arrays.asList(10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L), delivered);
  }

  /** Receivers drop packets whose signature does not match, and tell resets and keep alives apart. */
  @Test
  public void signedPacketsRejectTampering() throws Exception
  {
    byte[] cookie = "session-cookie".getBytes(StandardCharsets.US_ASCII);
    fDigest sender = fCryptoHelper.getDigest("SHA", cookie);
    fDigest receiver = fCryptoHelper.getDigest("SHA", cookie);
    fBuffer buffer = new fBuffer();
    // Offset 1 and length 4 take "bcde" from "abcdef", and id 5 travels in the packed packet.
    buffer.reset(5, "abcdef".getBytes(StandardCharsets.US_ASCII), 1, 4);
    byte[] packet = buffer.packBuffer(sender);

    fBuffer received = new fBuffer(packet, packet.length, receiver);
    assertEquals(5, received.getId());
    assertEquals("bcde", new String(received.getData(), StandardCharsets.US_ASCII));
    // Constructing with a null digest still yields the data.
    assertEquals("bcde", new String(new fBuffer(packet, packet.length, null).getData(), StandardCharsets.US_ASCII));

    // Flipping one bit of the packed bytes must make the signature check throw IOException.
    packet[17] ^= 1;
    try
    {
      new fBuffer(packet, packet.length, receiver);
      fail("a changed packet passed the signature check");
    }
    catch (IOException expected)
    {
    }
    // The same content signed under a different cookie must also be rejected.
    byte[] other = buffer.packBuffer(fCryptoHelper.getDigest("SHA", "another".getBytes(StandardCharsets.US_ASCII)));
    try
    {
      new fBuffer(other, other.length, receiver);
      fail("a packet signed with another session's cookie passed");
    }
    catch (IOException expected)
    {
    }

    byte[] keepAlive = fBuffer.getKeepAliveBuffer(41, sender);
    fBuffer alive = new fBuffer(keepAlive, keepAlive.length, receiver);
    // Keep-alive packets carry id -2 and their own keep-alive id, here 41, and reset packets carry
    // id -1. These ids set them apart from data buffers.
    assertEquals(-2, alive.getId());
    assertEquals(41, alive.getKeepAliveId());
    byte[] reset = fBuffer.getResetBuffer(sender);
    assertEquals(-1, new fBuffer(reset, reset.length, receiver).getId());
  }
}
