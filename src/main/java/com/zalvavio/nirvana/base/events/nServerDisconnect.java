/*
 * Signals a server disconnect as an event that is always synchronous and has priority 0, and adds
 * nothing to the nSynchronous wire form. A remote client state event can be attached, but
 * performRead and performWrite only call the superclass, so on a received copy getState returns
 * null.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nServerDisconnect extends nSynchronous
{
  private nRemoteClientStateEvent myState;
  
  public nServerDisconnect()
  {
    super(nEventFactory.SERVER_DISCONNECT);
  }

  @Override
  public String getEventName()
  {
    return "Server Disconnect";
  }
  
  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
  }

  @Override
  public boolean isSynchronous()
  {
    return true;
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
  }

  @Override
  public int getPriority()
  {
    return 0;
  }

  public void setState(nRemoteClientStateEvent aState)
  {
    this.myState = aState;
  }

  public nRemoteClientStateEvent getState()
  {
    return myState;
  }

}
