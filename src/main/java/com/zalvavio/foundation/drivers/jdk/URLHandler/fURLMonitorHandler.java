/*
 * Wraps another handler and watches for calls that hang while closing or flushing. close and
 * startFlush stamp the time and put the wrapper on a static list shared by all instances; close
 * and endFlush remove it again after the wrapped call returns. A daemon thread, started by a
 * constructor when none is running, scans that list and calls abort on any entry stamped too long
 * ago.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

public class fURLMonitorHandler implements fURLHandler
{
  private static fURLRequestMonitor myMonitor;

  /**
   * Holds the handlers currently inside close or a flush; it is also the lock that guards
   * myMonitor.
   */
  private static Vector myDisconnectList = new Vector();

  private long myDisconnectTime;
  private fURLHandler myHandler;

  public fURLMonitorHandler(fURLHandler aHandler)
  {
    synchronized (myDisconnectList)
    {
      // This check runs under the list lock, so concurrent constructors start only one monitor
      // thread.
      if (myMonitor == null)
      {
        myMonitor = new fURLRequestMonitor();
      }
    }

    myHandler = aHandler;
  }

  public void close()
  {
    synchronized (myDisconnectList)
    {
      myDisconnectTime = fTimer.getTicks();
      myDisconnectList.addElement(this);
    }

    // Called without holding the list lock, so other handlers can still register while this close
    // blocks.
    myHandler.close();

    synchronized (myDisconnectList)
    {
      myDisconnectList.remove(this);
    }
  }

  public void setReadTimeOut(int aTimeOut)
  {
    myHandler.setReadTimeOut(aTimeOut);
  }

  public void setRequestProperty(String aKey, String aValue)
  {
    myHandler.setRequestProperty(aKey, aValue);
  }

  public String getHeaderField(String aKey)
  {
    return myHandler.getHeaderField(aKey);
  }

  public String getHeaderField(int aKey)
  {
    return myHandler.getHeaderField(aKey);
  }

  public InputStream getInputStream()
    throws IOException
  {
    return myHandler.getInputStream();
  }

  public void startFlush()
  {
    synchronized (myDisconnectList)
    {
      myDisconnectTime = fTimer.getTicks();
      myDisconnectList.addElement(this);
    }

    myHandler.startFlush();
  }

  public void endFlush()
  {
    myHandler.endFlush();

    synchronized (myDisconnectList)
    {
      myDisconnectList.remove(this);
    }
  }

  public void setDoInput(boolean aState)
  {
    myHandler.setDoInput(aState);
  }

  public void setDoOutput(boolean aState)
  {
    myHandler.setDoOutput(aState);
  }

  public void setDefaultUseCaches(boolean aState)
  {
    myHandler.setDefaultUseCaches(aState);
  }

  public void setUseCaches(boolean aState)
  {
    myHandler.setUseCaches(aState);
  }

  public OutputStream getOutputStream()
    throws ConnectException, IOException
  {
    return myHandler.getOutputStream();
  }

  public void connect()
    throws IOException
  {
    myHandler.connect();
  }

  public fHTTPResponse isResponseOK()
    throws IOException
  {
    return myHandler.isResponseOK();
  }

  public void abort()
  {
    myHandler.abort();
  }

  public void setConnectTimeOut(int aTimeOut)
  {
  }

  private static class fURLRequestMonitor extends fThread
  {
    public fURLRequestMonitor()
    {
      setDaemon(true);
      setName("URLDriver-RequestMonitor");
      start();
    }

    public void run()
    {
      int lNumChecks = 0;
      while(true)
      {
        try
        {
          // Each sleep is 10 s and the list is scanned on every third pass, so the first scan
          // comes after about 20 s and later ones about every 30 s.
          if (++lNumChecks == 3)
          {
            lNumChecks = 0;
            for (int ii = 0; ii < fURLMonitorHandler.myDisconnectList.size(); ii++)
            {
              fURLMonitorHandler lURLConnection = (fURLMonitorHandler)fURLMonitorHandler.myDisconnectList.elementAt(ii);
              // An entry qualifies once 60000 ticks have passed since its stamp, which the log
              // message counts as 60 seconds.
              if (lURLConnection.myDisconnectTime + 60000L < fTimer.getTicks())
              {
                fConstants.logger.info("fURLDriver : Stuck in disconnect call for 60 seconds... this is bad... Attempting a manual disconnect");
                lURLConnection.abort();
              }
            }
          }
          try
          {
            Thread.sleep(10000L);
          }
          catch (InterruptedException e)
          {
            // An interrupt ends the thread; clearing myMonitor under the lock lets the next
            // constructor start a fresh one.
            synchronized (fURLMonitorHandler.myDisconnectList)
            {
              fURLMonitorHandler.myMonitor = null;
              return;
            }
          }
        }
        catch (Throwable t)
        {
          // Any other failure during a pass is logged, and the loop carries on.
          fConstants.logger.debug(t);
        }
      }
    }
  }
}
