/*
 * Wraps a published event with join routing data (a hop count, join information, a routable flag
 * and a remote event id) and serialises these after the nPublished fields. Join information is
 * kept as bytes, which performWrite sends, and as a lazily built string, which getJoinInfo
 * returns. Both decoding paths go through getJoinFromCache, which uses the shared static cache
 * when one has been assigned and otherwise converts the bytes directly. create builds an event
 * from an existing publish and gives it its own copy of that publish's dictionary.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;

import java.io.IOException;

public class nPublishedJoin extends com.zalvavio.nirvana.base.events.nPublished
{
  private int myHopCount;
  private String myStrJoinInfo = null;
  private byte[] myJoinInfo;
  private boolean isRoutable;
  private long myRemoteId;

  private boolean isSync = false;

  /**
   * Shared by every instance; while it is null, join strings are decoded with fStringByteConverter
   * instead of a cache lookup.
   */
  public static nJoinInfoCache sMyJoinCache = null;

  public nPublishedJoin()
  {
    super(nEventFactory.PUBLISHED_JOIN);
  }

  public nPublishedJoin(nPublished e, int aHopCount, byte[] aJoinInfo, long aRemoteId, boolean aRoutable)
  {
    super(nEventFactory.PUBLISHED_JOIN, e);
    myHopCount = aHopCount;
    myJoinInfo = aJoinInfo;
    isRoutable = aRoutable;
    myRemoteId = aRemoteId;
  }

  @Override
  public fBaseEvent getClone()
  {
    // Only the array reference is assigned, so the clone and this event share one join info byte
    // array.
    nPublishedJoin ev = (nPublishedJoin) super.getClone();
    ev.myHopCount = myHopCount;
    ev.myJoinInfo = myJoinInfo;
    ev.isRoutable = isRoutable;
    ev.myRemoteId = myRemoteId;
    ev.myEID = myEID;
    return ev;
  }

  public void setSynchronous(boolean aSync)
  {
    isSync = aSync;
  }

  @Override
  public boolean isSynchronous()
  {
    return isSync;
  }

  public void decrementHopCount()
  {
    // No lower bound is enforced, so decrementing a hop count of 0 gives -1.
    myHopCount--;
  }

  public int getHopCount()
  {
    return myHopCount;
  }

  public String getJoinInfo()
  {
    // The string is decoded on the first call and then reused; performRead fills it in advance.
    if (myStrJoinInfo == null)
    {
      myStrJoinInfo = getJoinFromCache(myJoinInfo);
    }
    return myStrJoinInfo;
  }

  public long getRemoteID()
  {
    return myRemoteId;
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    // Byte counts taken before the superclass read and after the last field give the size of the
    // whole event; for example, start 100 and end 164 record 64.
    long start = aStream.getByteCount();
    super.performRead(aStream);
    myHopCount = aStream.readInt();

    myStrJoinInfo = getJoinFromCache(aStream.readByteArray());
    // The bytes are rebuilt from the decoded string, so myJoinInfo holds the converter's encoding
    // of that string rather than the raw bytes read.
    myJoinInfo = fStringByteConverter.convert(myStrJoinInfo);

    isRoutable = aStream.readBoolean();
    myRemoteId = aStream.readLong();

    long end = aStream.getByteCount();
    setEventSize((int)(end - start));
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    // Field order must match performRead: hop count, join info, routable flag, remote id.
    super.performWrite(aStream);
    aStream.writeInt(myHopCount);
    aStream.writeByteArray(myJoinInfo);
    aStream.writeBoolean(isRoutable);
    aStream.writeLong(myRemoteId);
  }

  private static String getJoinFromCache(byte[] aInfo)
  {
    if (sMyJoinCache != null)
    {
      return sMyJoinCache.lookup(aInfo);
    }
    return fStringByteConverter.convert(aInfo);
  }

  public void setHopCount(int aHopCount)
  {
    this.myHopCount = aHopCount;
  }

  public static nPublishedJoin create(nPublished e, int aHopCount, byte[] aJoinInfo, boolean aRoutable, nHeader aHeader)
  {
    nPublishedJoin joinEvent = new nPublishedJoin(e, aHopCount, aJoinInfo, e.getEID(), aRoutable);
    joinEvent.setHeader(aHeader);
    // The dictionary is copied so that its missing key handler can point at the new header without
    // changing the source event's dictionary; if the source has none, the join event gets no
    // dictionary here.
    fEventDictionary dictionary = e.myDictionary;
    if (dictionary != null)
    {
      fEventDictionary copy = new fEventDictionary();
      copy.copy(dictionary);
      copy.setMissingKeyHandler(aHeader);
      joinEvent.setDictionary(copy);
    }
    return joinEvent;
  }

  @Override
  public String getEventName()
  {
    return "Publish Event";
  }
}
