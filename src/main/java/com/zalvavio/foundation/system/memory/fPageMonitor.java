package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.LinkedList;

/**
 * Monitor mapped memory pages. This is rather heavily handed but ensures
 * that when a mapped memory page owning class EG Dictionary, EventQueue
 * has not had any activity for x time, the pages are offloaded to disk.
 * <p>This is managed by applying pressure to the memory manager which will
 * asynchronously start to dump mapped memory pages which haven't had activity.
 * <p>The monitor can be registered with custom implementations to manage
 * how and where pages are swapped out too
 */
public class fPageMonitor extends fScheduledTask
{
    /** Default page idle time */
    private static long sPageIdleTime = 60000;
    /** Default free space target */
    private static float sFreeSpacePercentTarget = 10;
    /** Default scan time for out of heap mechanism */
    private static long sScanTime = 1000;
	
	/**
	 * Static fields initialise in source order. The defaults above must stay before this line, or
	 * SimplePageSwapImpl would be built with zero idle time and zero target.
	 */
	private static final fPageMonitor sMonitor = new fPageMonitor();
	private final LinkedList<fMemoryPageManager> myManagers = new LinkedList<fMemoryPageManager>();
	/** Default implementation to manage dumping pages to disk */
	private fPageSwapOutManager mySwapOutManager = new SimplePageSwapImpl(sFreeSpacePercentTarget, sPageIdleTime);

	/**
	 * @return the instance 
	 */
	public static fPageMonitor getInstance()
	{
		return sMonitor;
	}
	
	/**
	 * @return the idle time for pages before considered for reaping
	 */
	public static long getsPageIdleTime()
	{
		return sPageIdleTime;
	}

	/**
	 * @param pageIdleTime set the idle time for pages before considered for
	 * reaping
	 */
	public static void setsPageIdleTime(long pageIdleTime)
	{
		// Does not reach the swap manager that already exists. It only matters to code that reads
		// this value later.
		sPageIdleTime = pageIdleTime;
	}

	/**
	 * @return the scan time the monitor waits until it executes
	 */
	public static long getsScanTime()
	{
		return sScanTime;
	}

	/**
	 * @param scanTime set the scan time the monitor waits until it executes
	 */
	public static void setsScanTime(long scanTime)
	{
		// Applies to the next start() and to the next reSchedule(). A running schedule picks it up
		// after its current run.
		sScanTime = scanTime;
	}

	/**
	 * @return the free heap space target before reaping starts
	 */
	public static float getsFreeSpacePercentTarget()
	{
		return sFreeSpacePercentTarget;
	}

	/**
	 * @param freeSpacePercentTarget the free heap space target before reaping
	 * starts
	 */
	public static void setsFreeSpacePercentTarget(float freeSpacePercentTarget)
	{
		sFreeSpacePercentTarget = freeSpacePercentTarget;
	}
	
	private fPageMonitor()
	{	  
	}
	
	/**
	 * Enable the page monitor to kick in and start checking for pages
	 */
	public void start()
	{
		// When swapping is disabled, the task is never scheduled. add() still records managers
		// even then.
		if (Constants.sEnableSwapping)
		{
			fThreadScheduler.getInstance().addReoccuringTask(this, sScanTime);
		}
	}
	
	/**
	 * Shut off the page monitor, remove any elements from the schedule task
	 */
	public void stop()
	{
		if (Constants.sEnableSwapping)
		{
			fThreadScheduler.getInstance().delReoccuringTask(this);
			// Managers are dropped on stop, so they must be added again after a restart.
			synchronized (myManagers)
			{
				myManagers.clear();
			}
		}
	}
	
	@Override
	public long reSchedule(){return sScanTime;}
	
	/**
	 * @param manager add a manager to the monitor to handle memory requests to scan
	 * memory pages
	 */
	public void add(fMemoryPageManager manager)
	{
		synchronized (myManagers)
		{
			myManagers.add(manager);
		}
	}
	
	/**
	 * @param manager remove a manager to the monitor to stop handle memory requests to scan
	 * memory pages
	 */
	public boolean remove(fMemoryPageManager manager)
	{
		synchronized (myManagers)
		{
			return myManagers.remove(manager);
		}
	}
	
	/**
	 * @return the current swap out manager registered with the monitor
	 */
	public fPageSwapOutManager getRegisteredManager()
	{
		return mySwapOutManager;
	}
	
	/**
	 * Register a custom swap out implementation to
	 * swap mapped memory to disk
	 * @param manager custom implementation
	 */
	public void setRegisteredManager(fPageSwapOutManager manager)
	{
		mySwapOutManager = manager;
	}

	@Override
	public void execute()
	{
		// Scans a copy, so managers can be added or removed meanwhile and no lock is held while
		// pages are swapped out. Passes immediate=false, so scheduled scans never force an eviction.
		LinkedList<fMemoryPageManager> managers;
		synchronized (myManagers)
		{
			managers = new LinkedList<fMemoryPageManager>(myManagers);
		}
		mySwapOutManager.scanMapManagers(managers, false);
	}
	
	/**
	 * If an out of memory exception occurs the mechanism calls this which scans
	 * memory immediately
	 */
	public void outOfMemoryException()
	{
		// Runs the same non-immediate scan synchronously on the caller's thread instead of waiting
		// for the next scheduled run.
		execute();
	}
}
