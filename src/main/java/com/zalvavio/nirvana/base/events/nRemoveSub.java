/*
 * Asks for a subscription to be removed, naming the channel by its attribute id along with a name
 * id and a connection id. After the superclass fields it serialises the name id and then the
 * connection id.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoveSub extends nCachedChannelAttributes
{
  private long myNameId;
  private String myConnectionId;

  public nRemoveSub()
  {
    super(nEventFactory.USER_UNSUBSCRIBE);
  }

  public nRemoveSub(long aAttributeId, long aNameId)
  {
    super(nEventFactory.USER_UNSUBSCRIBE, aAttributeId);
    myNameId = aNameId;
  }

  public nRemoveSub(nRemoveSub aOriginal)
  {
    // The copy takes the channel attribute id, name id and unique request id but not the
    // connection id, which stays null until setConnectionId is called.
    super(nEventFactory.USER_UNSUBSCRIBE, aOriginal.myChannelAttributeId);
    myNameId = aOriginal.myNameId;
    myUniqueRequestId = aOriginal.myUniqueRequestId;
  }

  public String getConnectionId()
  {
    return myConnectionId;
  }

  public void setConnectionId(String aConnectionId)
  {
    myConnectionId = aConnectionId;
  }

  public void setNameId(long aChannelId)
  {
    myNameId = aChannelId;
  }

  public long getNameId()
  {
    return myNameId;
  }

  @Override
  public String toString()
  {
    // Only the connection id is shown, so instances with different name ids can print the same.
    return "nRemoveSub : " + myConnectionId;
  }

  @Override
  public String getEventName()
  {
    return "Unsubscribe";
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);

    myNameId = aStream.readLong();
    myConnectionId = aStream.readString();
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);

    aStream.writeLong(myNameId);
    aStream.writeString(myConnectionId);
  }
}
