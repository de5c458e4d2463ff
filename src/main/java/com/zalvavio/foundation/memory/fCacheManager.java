package com.zalvavio.foundation.memory;

import java.util.ArrayList;

/**
 * This Cache Manager provides a single interface 
 * to handling multiple caches
 */
public class fCacheManager
{
	/**
	 * Eagerly created single instance shared by every cache controller.
	 */
	private static fCacheManager myInstance = new fCacheManager();
	private ArrayList<fCacheController> myList;
	private boolean isEnabled;
	
	public static fCacheManager getInstance()
	{
		return myInstance;
	}
	private fCacheManager()
	{
		// Starts disabled, so registered caches stay disabled until enable is called.
		isEnabled =false;
		myList = new ArrayList<fCacheController>();
	}
	/**
	 * Add a cache controller to the manager
	 * @param cache
	 */
	public synchronized void addCacheController(fCacheController cache)
	{
		myList.add(cache);
		// A cache added after enable is switched on at once so that it matches the manager's
		// state.
		if (isEnabled()==true)
		{
			cache.enable();
		}
	}
	/**
	 * Disable the cache manager and disable all caches
	 */
	public void disable()
	{
		isEnabled = false;
		// Propagates to every registered controller, and each one also clears its contents.
		for (int i =0;i<myList.size();i++)
		{
			myList.get(i).disable();
		}
	}
	/**
	 * Enable the cache manager and all caches
	 */
	public void enable()
	{
		isEnabled = true;
		for (int i =0;i<myList.size();i++)
		{
			myList.get(i).enable();
		}
	}
	
	/**
	 * @return True is the cache manager is enabled false otherwise
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}
	/**
	 * @return the total hits of all the caches currently being managed
	 */
	public long getHits()
	{
		long hits=0;
		for (int i =0;i<myList.size();i++)
		{
			hits+=myList.get(i).getHitCount();
		}
		return hits;
	}
	/**
	 * @return the total misses of all the caches currently being managed
	 */
	public long getMisses()
	{
		long misses=0;
		for (int i =0;i<myList.size();i++)
		{
			misses+=myList.get(i).getMissCount();
		}
		return misses;
	}
	/**
	 * @return Name of the cache manager
	 */
	public String getName()
	{
		return "Cache Manager";
	}
	/**
	 * Remove a cache from management by the cache manager
	 * @param cache
	 */
	public synchronized void delCacheController(fCacheController cache)
	{
		// Removes the first equal entry. The controller keeps its current enabled state.
		myList.remove(cache);
	}
}
