package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.client.fBufferSynchronisation;
import com.zalvavio.foundation.drivers.multicast.client.fMulticastReceiver;
import com.zalvavio.foundation.drivers.multicast.client.fMulticastReceiverManager;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.BitSet;

/**
 * The receiving end of a multicast stream, on a client that also holds a TCP connection to the
 * server. After sendReady the server answers on that connection with the session cookie and digest
 * (command 8) and the key in use (command 7, activate at 0); then the receiver starts reading
 * datagrams. Until its packets are in order the client also gets them out of band (command 1); it
 * tells the server when it is in sync, which packets it missed, and what it has received.
 */
public class fMulticastClient implements fMulticastReceiverManager, fBufferSynchronisation
{
  private final short myStreamId;
  private final fMulticastConfig myConfig;
  private final fConnection myConnection;
  private final fAsyncReadListener myListener;
  private byte[] myCookie;
  private fDigest myDigest;
  /**
   * Volatile because readOOBMessage reads it without a lock while startReceiver and close replace
   * it under this object's lock.
   */
  private volatile fMulticastReceiver myReceiver;

  public fMulticastClient(short streamId, fMulticastConfig config, fConnection connection, fAsyncReadListener listener)
  {
    myStreamId = streamId;
    myConfig = config;
    myConnection = connection;
    myListener = listener;
  }

  /**
   * Asks the server for the cookie and key of the stream.
   */
  public void sendReady()
  {
    send((byte) 5);
  }

  public InputStream getInputStream()
  {
    fMulticastReceiver receiver = myReceiver;
    return receiver == null ? null : receiver.getInputStream();
  }

  /**
   * Every value of a command is read even when unused, so the connection stays aligned on the next
   * message.
   */
  public void readOOBMessage(fConnection connection, short streamId) throws IOException
  {
    fEventInputStream in = connection.getInputStream();
    byte command = in.readByte();
    switch (command)
    {
      case 0:
        close();
        break;
      case 1:
      {
        byte[] packet = in.readByteArray();
        fMulticastReceiver receiver = myReceiver;
        if (receiver != null)
          receiver.pushToBuffer(new fBuffer(packet, packet.length, null));
        break;
      }
      case 2:
        in.readLong();
        in.readByteArray();
        break;
      case 7:
      {
        long activateAt = in.readLong();
        byte[] key = in.readByteArray();
        if (activateAt == 0)
          startReceiver(key.length == 0 ? null : key);
        else if (myReceiver != null)
          myReceiver.changeEncodingKey(activateAt, key, myCookie);
        break;
      }
      case 8:
      {
        myCookie = in.readByteArray();
        String digestName = in.readString();
        try
        {
          myDigest = fCryptoHelper.getDigest(digestName, myCookie);
        }
        catch (Exception e)
        {
          throw new IOException("Unknown multicast digest " + digestName, e);
        }
        // The decoder takes myCookie when the receiver is built, so command 8 has to arrive before
        // the command 7 that starts it. The digest is applied in either order.
        if (myReceiver != null)
          myReceiver.setCRCSessionCookie(myDigest);
        break;
      }
      case 9:
      case 11:
        in.readLong();
        break;
      case 10:
        if (myReceiver != null)
          myReceiver.recoveryComplete();
        break;
      default:
        // 3, 4, 5 and 6 carry nothing
        break;
    }
  }

  private synchronized void startReceiver(byte[] key) throws IOException
  {
    // Closed first so its socket has left the port before the new receiver binds it.
    if (myReceiver != null)
      myReceiver.close();
    try
    {
      myReceiver = new fMulticastReceiver(myStreamId, myConfig, this, key, myListener, this, myCookie, myConnection.getDriver());
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("Unable to start multicast receiver for stream " + myStreamId, e);
    }
    myReceiver.setCRCSessionCookie(myDigest);
  }

  public synchronized void close()
  {
    if (myReceiver != null)
    {
      myReceiver.close();
      myReceiver = null;
    }
    // Sent even when no receiver was running.
    send((byte) 6);
  }

  public void receivedReset()
  {
    send((byte) 4);
  }

  /**
   * The mask is sent highest byte first: bit j of the mask is the lowest bit of byte
   * length-1-j/8 (the order the server reads).
   */
  public void missingPacket(long startId, BitSet mask)
  {
    // toByteArray puts bits 0 to 7 in byte 0, and the copy reverses the bytes. For example, bits 0
    // and 9 give {0x01, 0x02} and are sent as {0x02, 0x01}. An empty mask sends an empty array.
    byte[] little = mask.toByteArray();
    byte[] big = new byte[little.length];
    for (int i = 0; i < little.length; i++)
      big[i] = little[little.length - 1 - i];
    fMulticastConstants.sendOOBPacket(myConnection.getOutputStream(), myStreamId, (byte) 2, startId, big);
  }

  public void bindingToServer(InetAddress address)
  {
    if (fMulticastConstants.sDebug)
      fMulticastConstants.log("Stream " + myStreamId + " is sent from " + address);
  }

  public void sendAck(long id)
  {
    fMulticastConstants.sendOOBPacket(myConnection.getOutputStream(), myStreamId, (byte) 11, id);
  }

  public void buffersInSync()
  {
    send((byte) 3);
  }

  /**
   * The server has already been told through receivedReset, which comes with every reset.
   */
  public void reset()
  {
  }

  private void send(byte command)
  {
    // When the connection is down the command is dropped and only logged.
    if (myConnection.isAlive())
      fMulticastConstants.sendOOBPacket(myConnection.getOutputStream(), myStreamId, command, null);
    else
      fConstants.logger.debug("Multicast stream " + myStreamId + " connection closed, command " + command + " not sent");
  }
}
