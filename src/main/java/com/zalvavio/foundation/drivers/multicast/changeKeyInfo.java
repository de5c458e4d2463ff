package com.zalvavio.foundation.drivers.multicast;

/**
 * A pending change of the multicast encryption key: from the packet with id changeKeyAt on, the
 * new key (and the session cookie that seeds the cipher) is used.
 */
public class changeKeyInfo
{
  private final long myChangekeyAt;
  private final byte[] myNewKey;
  private final byte[] myCookie;

  /**
   * The arrays are kept by reference and the getters return those same arrays, so later changes by
   * either side show through.
   */
  public changeKeyInfo(long changeKeyAt, byte[] newKey, byte[] cookie)
  {
    myChangekeyAt = changeKeyAt;
    myNewKey = newKey;
    myCookie = cookie;
  }

  public long getMyChangekeyAt()
  {
    return myChangekeyAt;
  }

  public byte[] getMyNewKey()
  {
    return myNewKey;
  }

  public byte[] getCookie()
  {
    return myCookie;
  }
}
