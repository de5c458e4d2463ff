package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.fConstants;

/**
 * A byte array cache manager - controls a set of 
 * fByteArrayCacheControllers, on an index by buffer size
 * index=1, depth=1000 (cache 1000 x 1 byte arrays)
 * index=1000, depth=1000 (cache 1000 x 1000 byte arrays)
 * etc.
 */
public class fByteArrayCacheManager extends fCacheController<byte[]> implements fMemoryUser
{
	/**
	 * Slot i holds the controller for arrays of exactly i bytes. Sizes 0 to length-1 are pooled,
	 * and larger sizes are always freshly allocated.
	 */
	private fByteArrayCacheController[] myCache;
	private int myDepth;
	/**
	 * Create the byte array cache manager
	 * @param arraySize - The maximum index to cache so if you set this to 512, you will get 512 byte[] caches
	 * @param depth - For each byte[] cache what is the max depth to allow
	 */
	public fByteArrayCacheManager(int arraySize,int depth)
	{
		myDepth = depth;
		myCache = new fByteArrayCacheController[arraySize];
		for (int i=0;i<myCache.length;i++)
		{
			createMemoryCache(myDepth,i,false);
		}
		// Registration lets the global manager enable or disable this cache. isEnabled starts
		// false, so nothing is pooled until the cache is enabled.
		fCacheManager.getInstance().addCacheController(this);
	}
	/**
	 * Create the byte array cache for a given byte array size and depth to allow
	 * @param buffer - the byte array size
	 * @param depth - the maximum depth of this type of byte array to allow
	 * @param prefill - should the cache prefill with the given depth
	 */
	public void createMemoryCache(int depth,int buffer,boolean prefill)
	{
		// A size at or beyond the array length is ignored.
		if (buffer<myCache.length)
		{
			myCache[buffer]= new fByteArrayCacheController(depth, buffer,prefill);
		}
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fCacheController#clear()
	 */
	public void clear()
	{
		for (int i=0;i<myCache.length;i++)
		{
			myCache[i].clear();
		}
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fCacheController#getBufSize()
	 */
	public int getBufSize()
	{
		// Returns zero because this manager serves many buffer sizes rather than one.
		return 0;
	}
	/**
		Get the number of cache misses 
		@return Returns the total missCount from all caches.
	*/
	public long getMissCount()
	{
		long misses=0;
		synchronized(myCache)
		{
			for (int i=0;i<myCache.length;i++)
			{
				misses+=myCache[i].getMissCount();
			}
		}
		return misses;
	}
	/**
		Get the number of cache Hits 
		@return Returns the total HitCount from all caches.
	*/
	public long getHitCount()
	{
		long hits=0;
		synchronized(myCache)
		{
			for (int i=0;i<myCache.length;i++)
			{
				hits+=myCache[i].getHitCount();
			}
		}
		return hits;
	}
	public byte[] allocate(int size)
	{
		try
		{
			// Any failure in the pooled path is logged and falls back to a new array, so a
			// correctly sized array is always returned.
			if (isEnabled&&size<myCache.length)
			{
				return myCache[size].allocate(size);
			}
		}catch(Throwable t)
		{
			fConstants.logger.warn(t);
		}
		return new byte[size];
	}
	public void deallocate(byte[] ptr)
	{
		try{
			// Arrays too large for any slot are left to the garbage collector.
			if (isEnabled&&ptr.length<myCache.length)
			{
				myCache[ptr.length].deallocate(ptr);
			}
		}catch(Throwable t)
		{
			fConstants.logger.warn(t);
		}
	}
	public void close()
	{
		clear();
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fMemoryUser#releaseMemory(boolean)
	 */
	public int releaseMemory(boolean aggressive)
	{
		try
		{
			for (int i =0;i<myCache.length;i++)
			{
				myCache[i].clear();
			}
		}
		catch(Exception e)
		{
			fConstants.logger.warn(e);
		}
		// Always reports zero bytes released.
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fMemoryUser#getUsage()
	 */
	public long getUsage()
	{
		return usage();
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fCacheController#usage()
	 */
	public long usage()
	{
		long usage =0;
		for (int i=0;i<myCache.length;i++)
		{
			usage+=myCache[i].usage();
		}
		return usage;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.memory.fMemoryUser#getName()
	 */
	public String getName()
	{
		return "byte[] cache manager";
	}
	
	public void setMaxDepth(int maxDepth)
	{
		myDepth = maxDepth;
		for (int i =0;i<myCache.length;i++)
		{
			myCache[i].setDepth(maxDepth);
		}
	}
	
	public void setMaxByteArraySize(int newMax)
	{
		if (myCache.length < newMax)
		{
			// Growing keeps the existing controllers and adds empty ones for the new sizes at the
			// current depth.
			fByteArrayCacheController[] newList = new fByteArrayCacheController[newMax];
			System.arraycopy(myCache, 0, newList, 0, myCache.length);
			for (int i = myCache.length;i<newList.length;i++)
			{
				newList[i] = new fByteArrayCacheController(myDepth,i, false);
			}
			myCache = newList;
		}
		else if (myCache.length > newMax)
		{
			fByteArrayCacheController[] newList = new fByteArrayCacheController[newMax];
			System.arraycopy(myCache, 0, newList, 0, newList.length);
			// Shrinking clears and drops the controllers for sizes no longer covered, so their
			// pooled arrays can be collected.
			for (int i = newList.length;i<myCache.length;i++)
			{
				myCache[i].clear();
				myCache[i] = null;
			}
			myCache = newList;
		}
	}
}
