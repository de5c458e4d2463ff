package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.fConstants;

/**
 * Cache manager for the simple byte[] cache controllers
 *
 */
public class fByteArrayCacheManager extends fCacheController<byte[]> implements fMemoryUser
{
	/**
	 * Slot N holds the controller for arrays of exactly N bytes, so the array length is the
	 * largest cached size plus one; larger requests bypass the cache.
	 */
	private fByteArrayCacheController[] myCache;
	private int myDepth;
	
	/**
	 * Constructor for the Cache Manager
	 * @param iSize number of cache controllers
	 */
	public fByteArrayCacheManager(int iSize, int iDepth)
	{
		super();
		myDepth = iDepth;
		myCache = new fByteArrayCacheController[iSize];
		for (int i = 0; i < myCache.length; i++)
		{
			// Passes the index as the segment size, so each controller serves one array length.
			createMemoryCache(myDepth, i, false);
		}
		// Registers with the global cache manager so it is reached by manager-wide operations.
		fCacheManager.getInstance().addCacheController(this);
	}
	
	/**
	 * Creates a memory cache
	 * @param iDepth the depth
	 * @param iSize the size of memory segments
	 * @param isPageAligned aligned or not
	 */
	public void createMemoryCache(int iDepth, int iSize, boolean isPageAligned)
	{
		if(iSize < myCache.length){
			myCache[iSize] = new fByteArrayCacheController(iDepth, iSize, isPageAligned);
		}
	}
	
	/**
	 * Cleares the memory cache
	 */
	public void clear()
	{
		for (int i = 0; i < myCache.length; i++)
		{
			myCache[i].clear();
		}
	}	
	/**
	 * Not tracked by this manager, always returns 0
	 * 
	 */
	public int getBufSize()
	{
		return 0;
	}	

	public long getMissCount()
	{
		long i = 0;
		synchronized(myCache)
		{
			for (int j = 0; j < myCache.length; j++)
			{
				i  += myCache[j].getMissCount();
			}
		}
		return i;
	}

	public long getHitCount()
	{
		long i = 0;
		synchronized(myCache)
		{
			for (int j = 0; j < myCache.length; j++)
			{
				i += myCache[j].getHitCount();
			}
		}
		return i;
	}

	/**
	 * Gets an object of iSize from the cache
	 * @param iSize the size of the object required
	 * @return the object
	 */
	public byte[] allocate(int iSize)
	{
		try
		{
			// A length of zero or more that is below the slot count goes to its controller; any
			// failure falls back to a fresh array.
			if (isEnabled && iSize < myCache.length)
			{
				return myCache[iSize].allocate(iSize);
			}
		}
		catch(Throwable t)
		{
			fConstants.logger.warn(t);
		}
		return new byte[iSize];
	}

	/**
	 * Returns an object back into the cache
	 * @param iObj - the object returned
	 */
	public void deallocate(byte []iObj)
	{
		try
		{
			// Arrays at or beyond the slot count are simply dropped for the garbage collector.
			if (isEnabled && iObj.length < myCache.length)
			{
				myCache[iObj.length].deallocate(iObj);			
			}
		}
		catch(Throwable t)
		{
			fConstants.logger.warn(t);
		}
	}

	public void close()
	{
		clear();
	}

	/**
	 * Always reports zero bytes released, even after clearing every controller.
	 */
	public int releaseMemory(boolean force)
	{
		try
		{
			for (int i = 0; i < myCache.length; i++)
			{
				myCache[i].clear();
			}
		}
		catch(Exception e)
		{
			fConstants.logger.warn(e);
		}
		return 0;
	}

	public long getMemoryUsage()
	{
		return usage();
	}

	public long usage()
	{
		long i = 0;		
		for (int j = 0; j < myCache.length; j++)
		{
			i += myCache[j].usage();
		}
		return i;
	}

	public String getName()
	{
		return "byte[] cache manager";
	}
	
	public void setMaxDepth(int iDepth)
	{
		myDepth = iDepth;
		for (int i = 0; i < myCache.length; i++)
		{
			myCache[i].setDepth(iDepth);
		}
	}
	
	/**
	 * Growing keeps existing controllers and adds new ones at the current depth; shrinking clears
	 * and drops controllers above the new limit.
	 */
	public void setMaxByteArraySize(int iSize)
	{
		if(myCache.length < iSize)
		{
			fByteArrayCacheController[] tmpArray = new fByteArrayCacheController[iSize];
			System.arraycopy(myCache, 0, tmpArray, 0, myCache.length);
			for (int i = myCache.length; i < tmpArray.length; i++)
			{
				tmpArray[i] = new fByteArrayCacheController(myDepth, i, false);
			}
			myCache = tmpArray;
		}
		else if(myCache.length > iSize)
		{
			fByteArrayCacheController[] tmpArray = new fByteArrayCacheController[iSize];
			System.arraycopy(myCache, 0, tmpArray, 0, tmpArray.length);
			for (int i = tmpArray.length; i < myCache.length; i++)
			{
				myCache[i].clear();
				myCache[i] = null;
			}
			myCache = tmpArray;
		}
	}
}
