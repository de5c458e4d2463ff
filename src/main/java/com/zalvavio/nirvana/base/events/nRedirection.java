/*
 * Answers the request with the given request id by pointing it at a realm, together with a
 * normalized name. After the nSynchronous fields the realm writes itself, followed by the name;
 * reading creates a fresh nRealm and fills it from the stream in the same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

public class nRedirection extends nSynchronous
{

  private nRealm myRealm;
  private String myNormalizedName;

  public nRedirection()
  {
    super(nEventFactory.REDIRECTION);
  }

  public nRedirection(nRealm aRealm, int aRequestId, String aNormalizedName)
  {
    super(nEventFactory.REDIRECTION, aRequestId);
    myRealm = aRealm;
    myNormalizedName = aNormalizedName;
  }

  public nRealm getRealm()
  {
    return myRealm;
  }

  public String getNormalizedName()
  {
    return myNormalizedName;
  }

  public String getEventName()
  {
    return "Redirection";
  }
  
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
    myRealm = new nRealm();
    myRealm.readExternal(aStream);
    myNormalizedName = aStream.readString();
  }

  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
    // myRealm must be non-null here; the no-argument constructor leaves it unset until performRead
    // runs.
    myRealm.writeExternal(aStream);
    aStream.writeString(myNormalizedName);
  }
}
