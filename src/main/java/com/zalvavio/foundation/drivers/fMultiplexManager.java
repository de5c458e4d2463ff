package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.fMultiplexConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries several logical drivers (fMultiplexDriver channels) over one physical driver, once a
 * connection has switched to multiplexing (OOB request 120). Channel 0 is the connection that
 * switched. Each frame on the physical driver is the channel id and a command: data (followed by
 * the bytes), or one of fMultiplexConstants: add (the peer opened the channel; the server hands
 * it to its accept handler), delete (the peer closed it) and keep alive. Both ends run this class.
 */
public class fMultiplexManager
{
  /**
   * A data frame carries this value as its command. Any command other than data, add or delete is
   * read and then ignored, which keeps the stream aligned.
   */
  private static final int sData = -1;

  /**
   * Sessions sharing this manager reconnect one at a time under this lock.
   */
  public final Object myReconnectMutex = new Object();

  private final fAcceptHandler myAcceptHandler;
  private final fBaseEventFactory myFactory;
  private final Map<Integer, fMultiplexDriver> myChannels = new ConcurrentHashMap<Integer, fMultiplexDriver>();
  /**
   * Starts at 1 because channel 0 is the connection that switched. getAndIncrement gives
   * concurrent sessions distinct ids.
   */
  private final AtomicInteger myNextId = new AtomicInteger(1);
  /**
   * Volatile because reconnectDriver replaces it while the reader and sending threads read it.
   */
  private volatile fDriver myDriver;
  private volatile boolean isConnected = false;

  public fMultiplexManager(fDriver driver, fAcceptHandler acceptHandler, fBaseEventFactory factory)
  {
    myDriver = driver;
    myAcceptHandler = acceptHandler;
    myFactory = factory;
  }

  /**
   * Makes the channel with the given id on this side.
   */
  public fMultiplexDriver create(int id)
  {
    fMultiplexDriver driver = new fMultiplexDriver(id, this, null, myFactory);
    // A channel reports the vending driver of the current physical driver as its server.
    driver.myServer = myDriver.getVendingDriver();
    myChannels.put(id, driver);
    return driver;
  }

  /**
   * Opens a new channel to the peer for another session of the given user, as a connection.
   */
  public fConnection create(String username, int maxBufferSize) throws IOException
  {
    int id = myNextId.getAndIncrement();
    fMultiplexDriver driver = create(id);
    fSubject subject = getSubject();
    if (username != null && subject != null)
      driver.setSubject(new fSubject(username, subject.getHost(), true));
    // create(id) has already put the channel in myChannels before add is sent. The reader drops
    // data for unknown ids, so data the peer sends right after the add still has a channel to land
    // in.
    sendCommand(id, fMultiplexConstants.sAdd);
    driver.open();
    fEventOutputStream out = (fEventOutputStream) driver.getOutputStream();
    fEventInputStream in = (fEventInputStream) driver.getInputStream();
    out.setEventFactory(myFactory);
    in.setFactory(myFactory);
    in.setMaxBufferSize(maxBufferSize);
    return new fConnection(driver, out, in, myFactory, true);
  }

  /**
   * Starts reading the frames of the physical driver.
   */
  public void start()
  {
    isConnected = true;
    // The reader keeps the driver it was started for. After reconnectDriver, the old reader sees a
    // different myDriver when it ends and leaves the new connection alone.
    final fDriver driver = myDriver;
    Thread reader = new Thread(() -> readFrames(driver), "Multiplex reader " + driver.getId());
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * After the shared physical connection was lost and a session has connected again, the new
   * connection becomes the physical driver of this manager.
   */
  public void reconnectDriver(fConnection connection) throws IOException
  {
    myDriver = connection.getDriver();
    connection.initialiseMultipexedDriver(this);
  }

  public boolean isConnected()
  {
    // Also false once the physical driver has closed, even before the reader has run closeAll.
    return isConnected && !myDriver.isClosed();
  }

  void send(int id, byte[] data) throws IOException
  {
    fEventOutputStream out = (fEventOutputStream) myDriver.getOutputStream();
    // One lock per manager keeps the id, command and payload of a frame together when several
    // channels send at once.
    synchronized (this)
    {
      out.writeInt(id);
      out.writeInt(sData);
      out.writeByteArray(data);
      out.flush();
    }
  }

  private void sendCommand(int id, int command) throws IOException
  {
    fEventOutputStream out = (fEventOutputStream) myDriver.getOutputStream();
    synchronized (this)
    {
      out.writeInt(id);
      out.writeInt(command);
      out.flush();
    }
  }

  /**
   * Called when a channel closes on this side: tells the peer, and closing channel 0 closes the
   * physical driver.
   */
  void close(int id) throws IOException
  {
    // Only the first close of an id goes further, so a channel already removed by the peer's
    // delete sends nothing back.
    if (myChannels.remove(id) == null)
      return;
    if (id == 0)
    {
      closeAll();
      return;
    }
    // Once the physical link is down, no delete is written.
    if (isConnected())
      sendCommand(id, fMultiplexConstants.sDelete);
  }

  private void readFrames(fDriver driver)
  {
    fEventInputStream in = (fEventInputStream) driver.getInputStream();
    try
    {
      while (!driver.isClosed())
      {
        // Frame layout: int id, int command, then a byte array only when the command is data.
        int id = in.readInt();
        int command = in.readInt();
        if (command == sData)
        {
          byte[] data = in.readByteArray();
          // The payload is read even when no channel matches, so the next frame starts at the
          // right place.
          fMultiplexDriver channel = myChannels.get(id);
          if (channel != null)
          {
            channel.push(data);
            if (channel.myListener != null)
              channel.myListener.dataReady();
          }
        }
        else if (command == fMultiplexConstants.sAdd)
        {
          // The channel is registered even without an accept handler, but it is opened only when a
          // handler takes it.
          fMultiplexDriver channel = create(id);
          if (myAcceptHandler != null)
          {
            // handed over with event streams, as the server drivers hand over every connection
            channel.open();
            myAcceptHandler.accept(channel, (fServerDriver) driver.getVendingDriver());
          }
        }
        else if (command == fMultiplexConstants.sDelete)
        {
          // Removed before closing, so a close(id) for this channel returns early and does not
          // echo a delete to the peer.
          fMultiplexDriver channel = myChannels.remove(id);
          if (channel != null)
            channel.close();
        }
      }
    }
    catch (Exception e)
    {
      if (fConnectionDetails.sEnableConnectionDebug)
        fConstants.logger.info("Multiplex reader for " + driver.getId() + " ended: " + e);
    }
    // Only the reader of the current physical driver tears down the channels. A reader for a
    // replaced driver ends quietly.
    if (driver == myDriver)
      closeAll();
  }

  private void closeAll()
  {
    // Cleared first, so close(id) calls made while the channels shut down do not try to send
    // deletes.
    isConnected = false;
    // Iterates over a copy, because closing a channel can remove it from myChannels.
    for (fMultiplexDriver channel : new ArrayList<fMultiplexDriver>(myChannels.values()))
    {
      try
      {
        channel.close();
      }
      catch (Exception ignored)
      {
      }
    }
    myChannels.clear();
    try
    {
      myDriver.close();
    }
    catch (Exception ignored)
    {
    }
  }

  public fConnectionDetails.PROTOCOL_IDENTIFIER getType()
  {
    return myDriver.getProtocolIdentifier();
  }

  public ReleaseIdentifier getRemoteReleaseIdentifier()
  {
    // Null when there is no login response.
    return myDriver.getLoginResponse() == null ? null : myDriver.getLoginResponse().getRemoteRelease();
  }

  public String getID()
  {
    return myDriver.getId();
  }

  public String getLocalId()
  {
    return myDriver.getLocalId();
  }

  public fConnectionDetails getConnectionDetails()
  {
    return myDriver.getConnectionDetails();
  }

  public boolean isSecure()
  {
    return myDriver.isSecure();
  }

  public fSubject getSubject()
  {
    return myDriver.getSubject();
  }
}
