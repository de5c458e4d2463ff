package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

/**
 * Shared pieces of the multicast driver: its debug switch and log, the marker a server writes
 * into the stream so a receiver can find where events start, and the out of band messages sent
 * on the TCP connection beside the multicast stream. An out of band message is the event id 121,
 * the stream id (short), a command byte and the command's values. Commands: 0 close,
 * 1 retransmitted packet, 2 missing packets (start id, mask), 3 in sync, 4 out of sync, 5 ready,
 * 6 stop, 7 encryption key (activate at id, key), 8 session cookie and digest name, 9 expecting
 * id, 10 recovery complete, 11 ack (id).
 */
public class fMulticastConstants
{
  /**
   * Fixed when the class loads.
   */
  public static final boolean sDebug = fEnvironment.isDebugEnabled("Multicast");

  /**
   * Event id 8 (the multicast marker event, one byte in the compact int form) and 4 bytes that
   * the reader of that event skips.
   */
  public static final byte[] sMyMarker = { (byte) fBaseEventFactory.OOB_MULTICAST_MARKER, (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE };

  public static void log(String message)
  {
    fConstants.logger.log("Multicast> " + message);
  }

  /**
   * Sends a command with an optional byte array (none when data is null), then flushes.
   */
  public static void sendOOBPacket(fEventOutputStream out, short streamId, byte command, byte[] data)
  {
    // IOExceptions are logged and not thrown, so callers never learn that a message failed.
    try
    {
      // Holding the stream's lock across header, values and flush keeps each message contiguous
      // when threads share the connection. The nested lock in sendOOBPacketNoFlush is reentrant.
      synchronized (out)
      {
        sendOOBPacketNoFlush(out, streamId, command, data);
        out.flush();
      }
    }
    catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
  }

  /**
   * Nothing is flushed here. The caller has to flush, or the message waits in the stream.
   */
  public static void sendOOBPacketNoFlush(fEventOutputStream out, short streamId, byte command, byte[] data)
  {
    try
    {
      synchronized (out)
      {
        writeHeader(out, streamId, command);
        if (data != null)
          out.writeByteArray(data);
      }
    }
    catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
  }

  public static void sendOOBPacket(fEventOutputStream out, short streamId, byte command, long value)
  {
    try
    {
      synchronized (out)
      {
        writeHeader(out, streamId, command);
        out.writeLong(value);
        out.flush();
      }
    }
    catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
  }

  public static void sendOOBPacket(fEventOutputStream out, short streamId, byte command, long value, byte[] data)
  {
    try
    {
      synchronized (out)
      {
        writeHeader(out, streamId, command);
        out.writeLong(value);
        // The array is always written here, as readers of these commands expect one.
        out.writeByteArray(data);
        out.flush();
      }
    }
    catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
  }

  public static void sendOOBPacket(fEventOutputStream out, short streamId, byte command, byte[] data, String text)
  {
    try
    {
      synchronized (out)
      {
        writeHeader(out, streamId, command);
        out.writeByteArray(data);
        out.writeString(text);
        out.flush();
      }
    }
    catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
  }

  private static void writeHeader(fEventOutputStream out, short streamId, byte command) throws IOException
  {
    // fMulticastManager.handleRequest begins reading at the stream id, so the event id is consumed
    // before it is called.
    out.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
    out.writeShort(streamId);
    out.writeByte(command);
  }
}
