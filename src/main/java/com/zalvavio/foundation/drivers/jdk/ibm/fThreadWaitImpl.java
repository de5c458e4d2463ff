/*
 * Times ten 100 ns parks at construction; if they finish in under 100 ms, nanoSupport turns on and
 * later park calls scale their argument by fJDKHelper.sNanoMultiplier before
 * LockSupport.parkNanos, otherwise the argument is passed unscaled.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fThreadWait;

import java.util.concurrent.locks.LockSupport;

public class fThreadWaitImpl implements fThreadWait
{
	private boolean nanoSupport;

	public fThreadWaitImpl()
	{
		long start = System.currentTimeMillis();
		nanoSupport=false;
		//Do a few loops to warm up!
		for (int i=0;i<10;i++)
			park(100);
		
		long end = System.currentTimeMillis();
		nanoSupport = end-start < 100;
	}
	
	public void park(long nanos)
	{
		if (nanoSupport)
			LockSupport.parkNanos(nanos*fJDKHelper.sNanoMultiplier);
		else
			LockSupport.parkNanos(nanos);
	}

	public boolean supportNanoWait()
	{
		return nanoSupport;
	}
}
