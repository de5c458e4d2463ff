/*
 * Describes a purge of a channel's events from a start EID to an end EID, with a selector string
 * and two flags: whether joins are purged and whether the purge came from a management task. The
 * channel is identified by the unique id of its attributes. After the superclass fields it
 * serialises as two longs, the selector and one flag byte.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nPurge extends nCachedChannelAttributes
{
  private long myStartEID;
  private long myEndEID;
  private String mySelector;
  private boolean myPurgeJoinsFlag = false;
  private boolean myPurgeFromManagementTask = false;
  
  public nPurge()
  {
    super(nEventFactory.PURGE);
  }

  public nPurge(nChannelAttributes aCA, long aStartEID, long aEndEID, String aSelector, boolean aPurgeJoinsFlag)
  {
    // Only the channel's unique id is kept, not the attributes object.
    super(nEventFactory.PURGE, aCA.getUniqueId());
    myStartEID = aStartEID;
    myEndEID = aEndEID;
    mySelector = aSelector;
    myPurgeJoinsFlag = aPurgeJoinsFlag;
  }

  public boolean isPurgeFromManagementTask()
  {
    return myPurgeFromManagementTask;
  }

  public void setPurgeFromManagementTask(boolean purgeFromManagementTask)
  {
    this.myPurgeFromManagementTask = purgeFromManagementTask;
  }

  public boolean getPurgeJoinsFlag()
  {
    return myPurgeJoinsFlag;
  }

  public long getStartEID()
  {
    return myStartEID;
  }

  public long getEndEID()
  {
    return myEndEID;
  }

  public String getSelector()
  {
    return mySelector;
  }

  @Override
  public String getEventName()
  {
    return "Purge Channel";
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
    myStartEID = aStream.readLong();
    myEndEID = aStream.readLong();
    mySelector = aStream.readString();
    
    // Bit 0x01 holds the joins flag and 0x04 the management task flag, and other bits are ignored;
    // a byte of 0x05 sets both.
    byte flags = aStream.readByte();
    this.myPurgeJoinsFlag = (flags & 0x01) != 0;
    this.myPurgeFromManagementTask = (flags & 0x04) != 0;
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
    aStream.writeLong(myStartEID);
    aStream.writeLong(myEndEID);
    aStream.writeString(mySelector);

    // The flags are packed in the same bit positions that performRead tests, so a purge from a
    // management task alone writes 0x04.
    byte flags = 0x00;
    if(myPurgeJoinsFlag)
    {
      flags |= 0x01;
    }
    if(myPurgeFromManagementTask)
    {
      flags |= 0x04;
    }
    aStream.writeByte(flags);
  }
}
