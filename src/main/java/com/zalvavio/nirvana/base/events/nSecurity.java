/*
 * Sends a security exception message back to the caller whose request id it carries, writing the
 * message string after the nSynchronous fields.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nSecurity extends nSynchronous
{
  private String myMessage;

  public nSecurity()
  {
    super(nEventFactory.SECURITY_EXCEPTION);
  }

  public nSecurity(String aMessage, int aRequestID)
  {
    super(nEventFactory.SECURITY_EXCEPTION, aRequestID);
    myMessage = aMessage;
  }

  public String getMessage()
  {
    return myMessage;
  }

  @Override
  public String getEventName()
  {
    return "Security Exception";
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
    // The message is the only field this class adds to the wire form.
    myMessage = aStream.readString();
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
    aStream.writeString(myMessage);
  }

  public void setMessage(String aMessage)
  {
    this.myMessage = aMessage;
  }
}
