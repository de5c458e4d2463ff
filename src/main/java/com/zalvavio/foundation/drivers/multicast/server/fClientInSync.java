/*
 * Base class for a callback: a subclass supplies inSync for a client and timedOut. It stamps its
 * creation time from fTimer and holds a buffer id set by the caller.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;

public abstract class fClientInSync 
{
	private long myStartTime = fTimer.currentTimeMillis();
	private long myBufferId;
	
	// overwrite the query method
	public abstract void inSync(fBaseConnection aClient);
	public abstract void timedOut();
	
	public long getInitialTime()
	{
		return myStartTime;
	}
	
	public long getBufferId()
	{
		return myBufferId;
	}
	
	public void setBufferId(long bufferId)
	{
		this.myBufferId = bufferId;
	}
}
