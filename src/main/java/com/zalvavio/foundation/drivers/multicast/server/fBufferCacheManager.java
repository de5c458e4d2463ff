package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.collections.fLockingCircularQueue;
import com.zalvavio.foundation.drivers.multicast.fBuffer;

/**
 * A cache for fBuffer objects in the multicast driver
 *
 */
public class fBufferCacheManager 
{
	/**
	 * An instance of fBufferCacheManager
	 */
	private static final fBufferCacheManager sMyInstance = new fBufferCacheManager();

	/**
	 * The buffer cache
	 */
	private final fLockingCircularQueue<fBuffer> myCache = new fLockingCircularQueue<fBuffer>(32*1024);
	
	
	/**
	 * Get the single instance of fBufferCacheManager
	 * @return the instance
	 */
	public static fBufferCacheManager getInstance()
	{
		return sMyInstance;
	}
	
	/**
	 * Private constructor
	 */
	private fBufferCacheManager() {}
	
	/**
	 * Allocate a new fBuffer object
	 * @return an fBuffer 
	 */
	public fBuffer allocate()
	{
		// Reuses a cached buffer when pop returns one; otherwise a fresh buffer is created.
		fBuffer b = myCache.pop();
		if (b != null)
		{
			return b;
		}
		return new fBuffer();
	}
	
	/**
	 * Deallocate an fBuffer object and add it to the cache
	 * @param b the buffer to deallocate
	 */
	public void deallocate(fBuffer b)
	{
		// Reset before caching so that a later allocate never hands out old contents. The caller
		// must not touch b afterwards.
		b.reset();
		myCache.put(b);
	}
}
