/*
 * An event with an empty body: it writes and reads nothing of its own, and isDeleted always
 * returns true.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPlaceHolder extends nEvent
{
  
  public nPlaceHolder(){
    
    super(nEventFactory.PLACE_HOLDER);
  }
    
  public boolean isDeleted(){
    
    return true;
  }

  /**
   * Nothing beyond the superclass goes on the wire, matching the empty performRead below.
   */
  protected void performWrite(fEventOutputStream out) throws IOException
  {

  }

  protected void performRead(fEventInputStream in) throws IOException
  {
  }

  public String getEventName()
  {
    return "place holder";
  }
}
