/*
 * Holds one waiting poll request and its absolute deadline in milliseconds; running it sends the
 * buffered response through the driver's flushIO and then releases the request driver.
 */
package com.zalvavio.foundation.drivers.http;

import java.io.IOException;

public class fLongPollTask
{
  private final fHTTPDriver myClientDriver;
  private final fHTTPHeader myClientHeader;
  private final fLongPollDriver myDriver;

  private long myTimeout;

  fLongPollTask(fLongPollDriver driver, fHTTPDriver reqDriver, fHTTPHeader reqHeader)
  {
    myDriver = driver;
    myClientDriver = reqDriver;
    myClientHeader = reqHeader;
  }

  public void setTimeout(long timeout)
  {
    myTimeout = timeout;
  }

  public long getTimeout()
  {
    return myTimeout;
  }

  public void run()
  {
    try
    {
      myDriver.flushIO(myClientDriver, myClientHeader);
    }
    catch (IOException e)
    {
      // not interested really here what is going wrong here
    }
    // Balances the allocate done in scheduleTask, whether or not the send worked.
    myClientDriver.deallocate();
  }

}
