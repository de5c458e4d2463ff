/*
 * Tests switching a plain socket connection to multiplexing and then opening a second logical
 * connection over it. A loopback server hands accepted drivers to a queue. Each side wraps its
 * driver in an fConnection whose reader thread queues incoming events, and the subclassed factory
 * handles the multiplex out of band request. After the switch, events must flow both ways on
 * channel 0 and also on the new channel.
 */
package com.zalvavio.foundation.drivers;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * A connection switches to multiplexing (out of band request 120) and then carries a second
 * session's connection over the same socket.
 */
public class fMultiplexTest
{
  /** Answers the multiplex request as the realm's event factory does. */
  static class Factory extends TransportTestEvent.Factory
  {
    /**
     * Both peers use this factory, because connection() builds one for every side.
     */
    public fBaseEvent read(fConnection con, fOutOfBandEventHandler[] handlers) throws IOException
    {
      int id = con.getInputStream().readInt();
      if (id != fBaseEventFactory.OOB_MULTIPLEX_REQUEST)
        return read(con.getInputStream(), id);
      // The request is handled under the connection's output stream lock. If this side started the
      // switch, it wakes a thread waiting on the lock and then waits up to one second, releasing
      // the lock meanwhile, and ignores interruption. Otherwise the peer started the switch and
      // this side sets up its own multiplexed driver. Either way null is returned, so the reader
      // queues nothing.
      synchronized (con.getOutputStreamLock())
      {
        if (con.isChangingToMultiplexing())
        {
          con.getOutputStreamLock().notify();
          try
          {
            con.getOutputStreamLock().wait(1000);
          }
          catch (InterruptedException e)
          {
          }
        }
        else
          con.initialiseMultipexedDriver(true, null);
      }
      return null;
    }
  }

  /**
   * The factory is set on both streams before the fConnection is built. The reader thread then
   * loops while the connection is alive, queues each non-null event, and stops quietly when read
   * throws.
   */
  static fConnection connection(fDriver driver, BlockingQueue<fBaseEvent> events)
  {
    // as the realm's connection factory does, the event factory is set on both streams
    Factory factory = new Factory();
    fEventOutputStream out = (fEventOutputStream) driver.getOutputStream();
    fEventInputStream in = (fEventInputStream) driver.getInputStream();
    out.setEventFactory(factory);
    in.setFactory(factory);
    fConnection con = new fConnection(driver, out, in, factory, true);
    Thread reader = new Thread(() -> {
      try
      {
        while (con.isAlive())
        {
          fBaseEvent e = con.read();
          if (e != null)
            events.add(e);
        }
      }
      catch (IOException ended)
      {
      }
    });
    // As a daemon thread, a reader still blocked in read does not keep the JVM alive after the
    // test.
    reader.setDaemon(true);
    reader.start();
    return con;
  }

  @Test(timeout = 30000)
  public void secondSessionSharesTheSocket() throws Exception
  {
    int port = fDriverLoopbackTest.freePort();
    fBaseDriverConfig config = new fBaseDriverConfig("mux-test", PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", port, true);
    config.setAllowNIO(false);
    BlockingQueue<fDriver> accepted = new LinkedBlockingQueue<>();
    fServerDriver server = fDriverLoopbackTest.startServer(config, accepted);
    try
    {
      fDriverFactory factory = new fDriverFactory("alice", null, ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE, null);
      factory.addConnection("nsp://127.0.0.1:" + port);
      BlockingQueue<fBaseEvent> atClient = new LinkedBlockingQueue<>();
      BlockingQueue<fBaseEvent> atServer = new LinkedBlockingQueue<>();
      fConnection client = connection(factory.connect(false), atClient);
      fConnection serverSide = connection(accepted.poll(10, TimeUnit.SECONDS), atServer);

      client.initialiseMultipexedDriver(null);
      assertTrue(client.getDriver() instanceof fMultiplexDriver);
      client.write(new TransportTestEvent("on channel 0"));
      assertEquals("on channel 0", ((TransportTestEvent) atServer.poll(10, TimeUnit.SECONDS)).getText());

      fMultiplexManager manager = ((fMultiplexDriver) client.getDriver()).getManager();
      fConnection second = manager.create("bob", 100000);
      // The second logical connection reaches the server as a new accepted driver through the same
      // queue. It is a multiplex driver rather than a new socket.
      fDriver serverChannel = accepted.poll(10, TimeUnit.SECONDS);
      assertTrue(serverChannel instanceof fMultiplexDriver);
      BlockingQueue<fBaseEvent> atServerChannel = new LinkedBlockingQueue<>();
      connection(serverChannel, atServerChannel);
      second.write(new TransportTestEvent("on channel 1"));
      assertEquals("on channel 1", ((TransportTestEvent) atServerChannel.poll(10, TimeUnit.SECONDS)).getText());
      // A reply on channel 0 after the second channel opened shows that the original connection
      // still works.
      serverSide.write(new TransportTestEvent("back on 0"));
      assertEquals("back on 0", ((TransportTestEvent) atClient.poll(10, TimeUnit.SECONDS)).getText());
      client.close();
    }
    finally
    {
      server.close();
    }
  }
}
