package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Settings of a multicast stream, shared by the server that sends it and the clients that receive
 * it (the server sends them to the client with the stream details). The encryption level and the
 * signature type index the static tables below.
 */
public class fMulticastConfig implements fExternalable
{
  /** Cipher per encryption level: none, then AES. */
  public static final String[] sEncryptionType = { "NONE", "AES", "AES", "AES" };
  /** AES key size in bits per encryption level. */
  public static final int[] sEncryptionLevel = { 0, 128, 192, 256 };
  /**
   * Cipher transformation for the AES levels: CBC mode with PKCS5 padding, so output is padded up
   * to the next 16 byte AES block.
   */
  public static final String sEncryptionAESEncryptionPadding = "AES/CBC/PKCS5Padding";
  /** Packet digest per signature type. */
  public static final String[] sDigestNames = { "NULL", "CRC", "MD5", "SHA" };

  private String myMulticastAddress;
  private int myActivePort;
  private String myBindingAdapter;
  private String myLocalBindingAdapter;
  private int myMode;
  /**
   * Indexes sEncryptionType and sEncryptionLevel, so only 0 to 3 are valid; for example 2 gives
   * AES with a 192 bit key.
   */
  private int myEncryptionLevel;
  /**
   * Indexes sDigestNames, so only 0 to 3 are valid; 0 is the NULL entry.
   */
  private int mySignatureType;
  /**
   * The defaults below are overwritten by readExternal, so a receiver uses the sender's values.
   */
  private int myPacketSize = 1400;
  /**
   * 1024 * 1024 = 1,048,576 bytes.
   */
  private int myAdapterBufferSize = 1024 * 1024;
  private int myQOS = 0;
  private int myTTL = 1;
  private boolean allowLoopback = true;
  private long myKeepAliveTime = 1000;
  /**
   * 60 * 60 * 1000 = 3,600,000 ms, one hour.
   */
  private long myRotateEncryptionKeyTime = 60 * 60 * 1000;
  private long myRotateEncryptionKeyCount = 1000;
  private int myUnAckedWindowSize = 1000;
  private int myAckWindowSize = 100;
  private int myOutstandingPacketsQueueSize = 1000;
  private int myMaxOutstandingPackets = 100;
  private long myClientEstablishmentTimeout = 10000;
  private int myUniqueSessionIdSize = 16;

  /**
   * For readExternal; the address, port, binding adapter, mode and levels stay null or 0 until a
   * read fills them.
   */
  public fMulticastConfig()
  {
  }

  /**
   * @param multicastAddress the group (or, for plain UDP, the address) packets are sent to
   * @param port the port of the stream
   * @param bindingAdapter the address of the interface the server sends from; receivers take
   *          only packets from it
   * @param mode 0 acknowledged (the sender waits for the slowest receiver), 1 receivers only ask
   *          for missed packets, 2 plain broadcast
   * @param encryptionLevel 0 for none, 1 to 3 for AES with 128 to 256 bit keys
   * @param signatureType index into sDigestNames
   */
  public fMulticastConfig(String multicastAddress, int port, String bindingAdapter, int mode, int encryptionLevel, int signatureType)
  {
    myMulticastAddress = multicastAddress;
    myActivePort = port;
    myBindingAdapter = bindingAdapter;
    myMode = mode;
    myEncryptionLevel = encryptionLevel;
    mySignatureType = signatureType;
  }

  public String getMulticastAddress() { return myMulticastAddress; }

  public int getActivePort() { return myActivePort; }

  public String getBindingAdapter() { return myBindingAdapter; }

  /** The local interface a receiver joins the group on; null to choose it from its connection. */
  public String getLocalBindingAdapter() { return myLocalBindingAdapter; }

  /**
   * Not written by writeExternal, so each receiver keeps its own value across readExternal.
   */
  public void setLocalBindingAdapter(String adapter) { myLocalBindingAdapter = adapter; }

  public int getMode() { return myMode; }

  /**
   * Any level above 0 enables encryption; 0 or a negative level leaves it off.
   */
  public boolean enableEncryption() { return myEncryptionLevel > 0; }

  public int getEncryptionLevel() { return myEncryptionLevel; }

  public int getSignatureType() { return mySignatureType; }

  public int getPacketSize() { return myPacketSize; }

  public int getAdapeterBufferSize() { return myAdapterBufferSize; }

  public int getQOS() { return myQOS; }

  /** Time to live of the packets: 1 stays on the local network, 0 on this host. */
  public int getTTL() { return myTTL; }

  public void setTTL(int ttl) { myTTL = ttl; }

  public boolean isAllowLoopback() { return allowLoopback; }

  /** Milliseconds between keep alives of an idle stream. */
  public long getKeepAliveTime() { return myKeepAliveTime; }

  /** Milliseconds between encryption key changes. */
  public long getRotateEncryptionKeyTime() { return myRotateEncryptionKeyTime; }

  /** Packets sent between announcing a new key and using it. */
  public long getRotateEncryptionKeyCount() { return myRotateEncryptionKeyCount; }

  /** Packets the server keeps for retransmission (and, in acknowledged mode, may have unacknowledged). */
  public int getUnAckedWindowSize() { return myUnAckedWindowSize; }

  /** Packets a receiver may take before it must acknowledge. */
  public int getAckWindowSize() { return myAckWindowSize; }

  /** Out of order packets a receiver holds while waiting for missing ones. */
  public int getOutstandingPacketsQueueSize() { return myOutstandingPacketsQueueSize; }

  public int getMaxOutstandingPackets() { return myMaxOutstandingPackets; }

  /** Milliseconds a registered client has to join the stream. */
  public long getClientEstablishmentTimeout() { return myClientEstablishmentTimeout; }

  /** Size of the random session cookie that seeds the digest and the cipher. */
  public int getUniqueSessionIdSize() { return myUniqueSessionIdSize; }

  /**
   * The write order is the wire format: readExternal must read the same types in the same order,
   * and adding a field means changing both. myLocalBindingAdapter is not sent.
   */
  public void writeExternal(fEventOutputStream out) throws IOException
  {
    out.writeString(myMulticastAddress);
    out.writeInt(myActivePort);
    out.writeString(myBindingAdapter);
    out.writeInt(myMode);
    out.writeInt(myEncryptionLevel);
    out.writeInt(mySignatureType);
    out.writeInt(myPacketSize);
    out.writeInt(myAdapterBufferSize);
    out.writeInt(myQOS);
    out.writeInt(myTTL);
    out.writeBoolean(allowLoopback);
    out.writeLong(myKeepAliveTime);
    out.writeLong(myRotateEncryptionKeyTime);
    out.writeLong(myRotateEncryptionKeyCount);
    out.writeInt(myUnAckedWindowSize);
    out.writeInt(myAckWindowSize);
    out.writeInt(myOutstandingPacketsQueueSize);
    out.writeInt(myMaxOutstandingPackets);
    out.writeLong(myClientEstablishmentTimeout);
    out.writeInt(myUniqueSessionIdSize);
  }

  /**
   * Mirrors writeExternal field for field; reading one type out of place shifts every later value.
   */
  public void readExternal(fEventInputStream in) throws IOException
  {
    myMulticastAddress = in.readString();
    myActivePort = in.readInt();
    myBindingAdapter = in.readString();
    myMode = in.readInt();
    myEncryptionLevel = in.readInt();
    mySignatureType = in.readInt();
    myPacketSize = in.readInt();
    myAdapterBufferSize = in.readInt();
    myQOS = in.readInt();
    myTTL = in.readInt();
    allowLoopback = in.readBoolean();
    myKeepAliveTime = in.readLong();
    myRotateEncryptionKeyTime = in.readLong();
    myRotateEncryptionKeyCount = in.readLong();
    myUnAckedWindowSize = in.readInt();
    myAckWindowSize = in.readInt();
    myOutstandingPacketsQueueSize = in.readInt();
    myMaxOutstandingPackets = in.readInt();
    myClientEstablishmentTimeout = in.readLong();
    myUniqueSessionIdSize = in.readInt();
  }
}
