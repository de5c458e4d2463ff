/*
 * Reports a remote client's state as a long, with CONNECTED and DISCONNECTED as the defined
 * values, plus a dictionary of accompanying data. The event owns a single dictionary, which
 * callers fill through getDictionary and which performRead reads into. Support is reported only
 * for release R9_9_0_0 and later.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class nRemoteClientStateEvent extends nEvent
{
  public static final int CONNECTED = 1;
  public static final int DISCONNECTED = 2;
  
  private final fEventDictionary myData = new fEventDictionary();
  private long myState;

  public nRemoteClientStateEvent()
  {
    super(nEventFactory.REMOTE_CLIENT_STATE);
  }

  public void setState(long aState)
  {
    myState = aState;
  }

  public long getState()
  {
    return myState;
  }

  @Override
  public fEventDictionary getDictionary()
  {
    return myData;
  }

  @Override
  public String getEventName()
  {
    return "Remote Client State";
  }

  @Override
  public boolean isSupported(ReleaseIdentifiers aIdentifer)
  {
    return aIdentifer.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R9_9_0_0);
  }

  @Override
  public void performRead(fEventInputStream aStream) throws IOException
  {
    // No superclass fields are read first; the state long leads and the dictionary follows,
    // matching performWrite.
    myState = aStream.readLong();
    myData.readExternal(aStream);
  }

  @Override
  public void performWrite(fEventOutputStream aStream) throws IOException
  {
    aStream.writeLong(myState);
    myData.writeExternal(aStream);
  }
}
