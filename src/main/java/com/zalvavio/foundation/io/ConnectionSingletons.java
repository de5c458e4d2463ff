/*
 * Static access to the shared keep-alive interval.
 */
package com.zalvavio.foundation.io;

public class ConnectionSingletons 
{
    public static long getKeepAlive()
    {
    		return fConnectionKeepAlive.sKeepAliveTimer;
    }
    public static void setKeepAlive(long timer)
    {
    		// Zero is ignored, so the current interval is kept.
    		if (timer == 0) return;
    		fConnectionKeepAlive.sKeepAliveTimer = timer;
    }
}
