/*
 * Requests a purge of the EID range from start to end on the channel named by a unique id,
 * together with a response flag. Unlike nPurge, every field can be changed after construction, and
 * synchronous status is stored in the inherited isSync field.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPurgeRequest extends nCachedChannelAttributes
{

  protected long myStartEID;
  protected long myEndEID;
  protected boolean myResponse;

  public nPurgeRequest()
  {
    super(nEventFactory.PURGE_REQUEST);
  }

  public nPurgeRequest(long aUniqueId, long aStartEid, long aEndEid, boolean aResponse)
  {
    super(nEventFactory.PURGE_REQUEST, aUniqueId);
    myStartEID = aStartEid;
    myEndEID = aEndEid;
    myResponse = aResponse;
  }

  public void setSyncFlag(boolean aSync)
  {
    // Sets the inherited isSync field that isSynchronous returns; the performRead and performWrite
    // in this class never read or write it.
    isSync = aSync;
  }

  public boolean isSynchronous()
  {
    return isSync;
  }

  public long getStartEID()
  {
    return myStartEID;
  }
  
  public long getEndEID()
  {
    return myEndEID;
  }
  
  public void setStartEID(long aStartEid)
  {
    myStartEID=aStartEid;
  }
  
  public void setEndEID(long aEndEid)
  {
    myEndEID=aEndEid;
  }
  
  public void setResponse(boolean aResponse)
  {
    myResponse=aResponse;
  }
  
  public boolean getResponse()
  {
    return myResponse;
  }
  
  public String getEventName()
  {
    return "Publish Request";
  }
  
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
    // Read order must match performWrite: start EID, end EID, then the response flag.
    myStartEID = aStream.readLong();
    myEndEID = aStream.readLong();
    myResponse = aStream.readBoolean();
  }
  
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
    aStream.writeLong(myStartEID);
    aStream.writeLong(myEndEID);
    aStream.writeBoolean(myResponse);
  }
}
