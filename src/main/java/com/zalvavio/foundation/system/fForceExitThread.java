/*
 * Daemon watchdog that starts itself when built, sleeps for the delay (5000 ms by default), logs
 * the message if one was given, and calls System.exit(1) unless cancel was called first.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

public class fForceExitThread extends fThread
{
    long delayTime = 5000L;
    String message = null;
    boolean cancel = false;

    public fForceExitThread()
    {
        this(5000L);
    }

    public fForceExitThread(long _time)
    {
        delayTime = _time;
        setDaemon(true);
        start();
    }
    public fForceExitThread(int _time, String _message)
    {
        this(_time);
        message = _message;
    }
    public void cancel()
    {
        cancel = true;
    }
    public void run()
    {
        try
        {
            // The sleep gives callers time to call cancel; an interrupt ends it early and goes
            // straight to the exit check.
            Thread.sleep(delayTime);
        }
        catch (InterruptedException ie)
        {
        }
        if (message != null)
            fConstants.logger.log(message);
        if (!cancel)
            System.exit(1);
    }

}
