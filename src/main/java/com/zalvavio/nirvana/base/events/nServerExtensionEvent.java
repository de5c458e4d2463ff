/*
 * Carries an opaque byte payload, a unique id and an optional dictionary, and marks itself as a
 * producer event. It serialises a long of presence flags, then the unique id, then the payload and
 * dictionary only when they are present, so null fields come back as null.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nServerExtensionEvent extends nEvent
{
  private long uniqueId;
  private byte[] payload;

  public nServerExtensionEvent()
  {
    super(nEventFactory.SERVER_EXTENSION);
  }

  public nServerExtensionEvent(long aUniqueId, byte[] aData, fEventDictionary aDictionary)
  {
    super(nEventFactory.SERVER_EXTENSION);
    uniqueId = aUniqueId;
    payload = aData;
    // The dictionary is stored by reference, not copied.
    myDictionary = aDictionary;
  }

  @Override
  public boolean isProducerEvent()
  {
    return true;
  }

  public long getUniqueId()
  {
    return uniqueId;
  }

  public void setUniqueId(long aUniqueId)
  {
    uniqueId = aUniqueId;
  }
  
  @Override
  public byte[] getData()
  {
    return payload;
  }

  public void setData(byte[] aData)
  {
    payload = aData;
  }

  @Override
  public String getEventName()
  {
    return "Server Extension";
  }

  @Override
  public void setDictionary(fEventDictionary aDictionary)
  {
    this.myDictionary = aDictionary;
  }
  
  @Override 
  public fEventDictionary getDictionary()
  {
    return myDictionary;
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    // bit 1: payload present, bit 2: dictionary present
    long connectionFlags = 0;
    // Both present gives 1 + 2 = 3, and a dictionary alone gives 2.
    if (payload != null)
      connectionFlags = 1;

    if (myDictionary != null)
      connectionFlags += 2;

    aStream.writeLong(connectionFlags);
    aStream.writeLong(uniqueId);
    if (payload != null)
      aStream.writeByteArray(payload);
    if (myDictionary != null)
      myDictionary.writeExternal(aStream);
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    long connectionFlags = aStream.readLong();
    uniqueId = aStream.readLong();
    // The bits are tested in the order they were written; a present dictionary is read into a new
    // instance, replacing any existing one.
    if ((connectionFlags & 1) != 0)
      payload = aStream.readByteArray();
    if ((connectionFlags & 2) != 0)
    {
      myDictionary = new fEventDictionary();
      myDictionary.readExternal(aStream);
    }
  }
}
