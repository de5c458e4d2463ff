/*
 * Scheduled singleton that, every sTimeOutPoll period, asks each registered fSHMDriver whether it
 * has timed out and closes those that have. Drivers enter through add and leave through remove.
 * The scan collects timed-out drivers under the map lock and closes them afterwards. That way, a
 * driver's close, whose remove changes the map, never runs while the map is being iterated.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SHMDriverTimeOutMonitor extends fScheduledTask
{
	private static final SHMDriverTimeOutMonitor sInstance = new SHMDriverTimeOutMonitor();
	/**
	 * Used as an insertion-ordered set; key and value are the same driver.
	 */
	private final LinkedHashMap<fSHMDriver,fSHMDriver> myMap;
	
	public static SHMDriverTimeOutMonitor getInstance()
	{
		return sInstance;
	}
	
	private SHMDriverTimeOutMonitor()
	{
		myMap = new LinkedHashMap<fSHMDriver,fSHMDriver>();
		// Registration with the scheduler happens once, when the class initialises the singleton.
		fThreadScheduler.getInstance().addTask(this,SHMConstants.sTimeOutPoll);
	}

	public void add(fSHMDriver driver)
	{
		synchronized(myMap)
		{
			myMap.put(driver, driver);
		}
	}
	
	public void remove(fSHMDriver driver)
	{
		synchronized(myMap)
		{
			myMap.remove(driver);
		}
	}
	
	@Override
	public long reSchedule()
	{
		return SHMConstants.sTimeOutPoll;
	}

	@Override
	public void execute()
	{
		Collection<fSHMDriver> drivers;
		LinkedList<fSHMDriver> closedWaiting = new LinkedList<fSHMDriver>();
		synchronized(myMap)
		{
			drivers = myMap.keySet();			
			Iterator<fSHMDriver> iter = drivers.iterator();
			fSHMDriver inst;
			while(iter.hasNext())
			{
				inst = iter.next();
				if(inst.hasTimedOut())
				{
					closedWaiting.push(inst);
				}
			}
		}
		
		while(closedWaiting.size()!=0)
		{
			fSHMDriver inst = closedWaiting.pop();
			try
			{
				fConstants.logger.info("SHM> Closing driver due to time out");
				inst.close();
			} 
			catch (Exception e)
			{
				// A failing close is logged and the remaining drivers are still closed.
				fConstants.logger.warn(e);
			}
		}
	}

}
