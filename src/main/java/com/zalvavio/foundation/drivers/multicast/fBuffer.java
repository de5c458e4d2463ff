package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One multicast packet. On the wire: the packet id (long), a long that is the data length for a
 * data packet or the latest sent id for a keep alive, the data, then the digest of all of that
 * when a digest is in use (fMulticastOutputStream reserves these 16 bytes and the digest in each
 * packet). Id -1 is a server reset and id -2 a keep alive.
 */
public class fBuffer
{
  public static final long sResetId = -1L;
  public static final long sKeepAliveId = -2L;
  /**
   * Two longs of 8 bytes each: the id, then the length or keep-alive id.
   */
  private static final int sHeaderSize = 16;
  private static final byte[] sEmpty = new byte[0];

  private long myId;
  private long myKeepAliveId;
  private byte[] myData = sEmpty;

  public fBuffer()
  {
  }

  /**
   * Reads a received packet, checking its digest when one is given.
   */
  public fBuffer(byte[] packet, int length, fDigest digest) throws IOException
  {
    if (length < sHeaderSize)
      throw new IOException("Multicast packet too short: " + length);
    ByteBuffer in = ByteBuffer.wrap(packet, 0, length);
    myId = in.getLong();
    long second = in.getLong();
    int dataLength = 0;
    if (myId == sKeepAliveId)
      myKeepAliveId = second;
    else if (myId != sResetId)
      dataLength = (int) second;
    if (dataLength < 0 || sHeaderSize + dataLength > length)
      throw new IOException("Multicast packet length mismatch");
    myData = new byte[dataLength];
    in.get(myData);
    if (digest != null)
    {
      // Whatever follows the data is taken as the digest, e.g. a 52-byte packet with 20 data bytes
      // leaves 16.
      byte[] received = new byte[length - sHeaderSize - dataLength];
      in.get(received);
      // The digest object is shared, so reset, update and test run under its lock as one step.
      synchronized (digest)
      {
        digest.reset();
        // Covers the header and data, not the trailing digest bytes, matching pack.
        digest.update(packet, 0, sHeaderSize + dataLength);
        digest.test(received);
      }
    }
  }

  public void reset(long id, byte[] data)
  {
    reset(id, data, 0, data.length);
  }

  public void reset(long id, byte[] data, int offset, int length)
  {
    myId = id;
    myKeepAliveId = 0;
    myData = new byte[length];
    System.arraycopy(data, offset, myData, 0, length);
  }

  public void reset()
  {
    myId = 0;
    myKeepAliveId = 0;
    myData = sEmpty;
  }

  public long getId()
  {
    return myId;
  }

  public long getKeepAliveId()
  {
    return myKeepAliveId;
  }

  public byte[] getData()
  {
    return myData;
  }

  public void setData(byte[] data)
  {
    // Stores the array itself, unlike reset, which copies.
    myData = data;
  }

  /**
   * The packet to send, with the digest appended when one is given.
   */
  public byte[] packBuffer(fDigest digest)
  {
    return pack(myId, myId == sKeepAliveId ? myKeepAliveId : myData.length, myData, digest);
  }

  public static byte[] getResetBuffer(fDigest digest)
  {
    return pack(sResetId, 0, sEmpty, digest);
  }

  public static byte[] getKeepAliveBuffer(long latestId, fDigest digest)
  {
    return pack(sKeepAliveId, latestId, sEmpty, digest);
  }

  private static byte[] pack(long id, long second, byte[] data, fDigest digest)
  {
    int digestLength = digest == null ? 0 : digest.getLength();
    ByteBuffer out = ByteBuffer.allocate(sHeaderSize + data.length + digestLength);
    out.putLong(id);
    out.putLong(second);
    out.put(data);
    if (digest != null)
    {
      synchronized (digest)
      {
        digest.reset();
        digest.update(out.array(), 0, sHeaderSize + data.length);
        out.put(digest.digest());
      }
    }
    return out.array();
  }
}
