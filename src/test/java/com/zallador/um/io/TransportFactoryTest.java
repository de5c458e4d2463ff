package com.zallador.um.io;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails.PROTOCOL_IDENTIFIER;

/**
 * TransportFactory binds a server and connects a client on loopback, synchronously and
 * asynchronously, and bytes pass both ways (no login handshake on these transports).
 */
public class TransportFactoryTest
{
  /**
   * Config for an nsp server on a free loopback port: a ServerSocket bound to port 0 gets a port
   * from the system and is closed again so the transport can bind it.
   */
  private static ServerTransportContext server(String name) throws IOException
  {
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    return new ServerTransportContext(new fBaseDriverConfig(name, PROTOCOL_IDENTIFIER.nsp, "127.0.0.1", port, true));
  }

  private static String url(ServerTransportContext context)
  {
    return "tcp://127.0.0.1:" + context.getConfig().getPort();
  }

  private static void send(Transport transport, String text) throws IOException
  {
    transport.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    transport.getOutputStream().flush();
  }

  /**
   * readFully blocks until exactly length bytes have come, since one read on a socket stream may
   * return fewer; a stream that ends first raises EOFException.
   */
  private static String receive(Transport transport, int length) throws IOException
  {
    byte[] data = new byte[length];
    new DataInputStream(transport.getInputStream()).readFully(data);
    return new String(data, StandardCharsets.US_ASCII);
  }

  @Test(timeout = 20000)
  public void synchronousBindAndConnect() throws Exception
  {
    ServerTransportContext context = server("tf-sync");
    SynchronousServerTransport server = TransportFactory.bind(context);
    try
    {
      SynchronousTransport client = TransportFactory.connect(new ClientTransportContext(url(context)));
      SynchronousTransport accepted = server.accept(10000);
      assertNotNull(accepted);
      send(client, "hello");
      assertEquals("hello", receive(accepted, 5));
      send(accepted, "world");
      assertEquals("world", receive(client, 5));
      client.close();
      assertTrue(client.isClosed());
    }
    finally
    {
      server.close();
    }
  }

  @Test(timeout = 20000)
  public void asynchronousBindAndConnect() throws Exception
  {
    ServerTransportContext context = server("tf-async");
    BlockingQueue<AsynchronousTransport> accepted = new LinkedBlockingQueue<>();
    BlockingQueue<String> serverData = new LinkedBlockingQueue<>();
    BlockingQueue<String> clientData = new LinkedBlockingQueue<>();
    BlockingQueue<AsynchronousTransport> connected = new LinkedBlockingQueue<>();
    BlockingQueue<AsynchronousTransport> closed = new LinkedBlockingQueue<>();
    // The three callbacks are accept, data and close; the close callback records the server
    // transport, so the test can see which one the client's close ended.
    AsynchronousServerTransport server = TransportFactory.bind(context, accepted::add, t -> drain(t, serverData), closed::add);
    try
    {
      AsynchronousTransport client = TransportFactory.connect(new ClientTransportContext(url(context)), connected::add, t -> drain(t, clientData), null);
      // The connect callback must get the same object that connect returned.
      assertSame(client, connected.poll(1, TimeUnit.SECONDS));
      AsynchronousTransport serverSide = accepted.poll(10, TimeUnit.SECONDS);
      assertNotNull(serverSide);
      send(client, "hello");
      assertEquals("hello", serverData.poll(10, TimeUnit.SECONDS));
      send(serverSide, "world");
      assertEquals("world", clientData.poll(10, TimeUnit.SECONDS));
      client.close();
      // Closing the client must make the server call its close callback with the transport it
      // accepted.
      assertSame(serverSide, closed.poll(10, TimeUnit.SECONDS));
    }
    finally
    {
      server.close();
    }
  }

  @Test(timeout = 20000)
  public void asynchronousAcceptComesBeforeData() throws Exception
  {
    ServerTransportContext context = server("tf-order");
    BlockingQueue<AsynchronousTransport> accepted = new LinkedBlockingQueue<>();
    BlockingQueue<Boolean> acceptedBeforeData = new LinkedBlockingQueue<>();
    // The accept callback sleeps 500 ms before recording the transport, so a data callback that
    // ran alongside or ahead of it would not find the transport in accepted and would queue false.
    AsynchronousServerTransport server = TransportFactory.bind(context, t -> {
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
      }
      accepted.add(t);
    }, t -> {
      acceptedBeforeData.add(accepted.contains(t));
      drain(t, new LinkedBlockingQueue<>());
    }, null);
    try
    {
      AsynchronousTransport client = TransportFactory.connect(new ClientTransportContext(url(context)), null, null, null);
      send(client, "hello");
      assertEquals(Boolean.TRUE, acceptedBeforeData.poll(10, TimeUnit.SECONDS));
      client.close();
    }
    finally
    {
      server.close();
    }
  }

  /** The data handler: reads what has arrived and queues it; at the end of the stream it closes the transport. */
  private static void drain(AsynchronousTransport transport, BlockingQueue<String> into)
  {
    try
    {
      // The array is sized by available(), so one call takes what has arrived; with nothing
      // available it reads zero bytes and queues nothing, and each five byte message is expected
      // in one call.
      byte[] data = new byte[transport.getInputStream().available()];
      int n = transport.getInputStream().read(data, 0, data.length);
      if (n > 0)
        into.add(new String(data, 0, n, StandardCharsets.US_ASCII));
    }
    catch (IOException e)
    {
      // A failed read is queued as its text, so a waiting poll fails on the error text instead of
      // timing out, and the transport is closed.
      into.add(e.toString());
      transport.close();
    }
  }
}
