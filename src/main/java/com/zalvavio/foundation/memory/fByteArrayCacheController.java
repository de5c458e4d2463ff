package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.collections.fCircularQueue;

/**
 * fByteArray CacheController - allocates consistent byte buffers for the
 * nio Queues
 *  */
public class fByteArrayCacheController extends fCacheController<byte[]>
{
	/**
	 * Pool of spare arrays, all exactly myBufSize bytes long.
	 */
	private fCircularQueue myCache;
	private int myBufSize;
	private int myDepth;
	
	/**
	 * Create a new byte array cache controller
	 * @param depth - depth of the cache
	 * @param bufSize - size of the buffers the cache needs to allocate
	 * @param prefill - true=prefill the cache if false lazy allocate it
	 */
	public fByteArrayCacheController(int depth,int bufSize,boolean prefill)
	{
		myCache = new fCircularQueue(depth,false,true);
		myBufSize=bufSize;
		myDepth = depth;
		if (prefill==true)
		{
			for (int i =0;i<depth;i++)
			{
				myCache.put(new byte[myBufSize]);
			}
		}
	}
	/**
	 * Return total usage of the byte arrays in this cache
	 * @return
	 */
	public long usage()
	{
		// Counts only arrays held idle in the pool, not those handed out. Example: 10 pooled
		// 1000-byte arrays give 10000.
		return myCache.size()*myBufSize;
	}
	/**
	 * Clear the cache
	 */
	public void clear()
	{
		myCache.reset();
	}
	
	/**
	 * @return the buffer size in bytes of the byte arrays in this cache
	 */
	public int getBufSize()
	{
		return myBufSize;
	}
	/**
	 * Allocate a cache buffer
	 * @param size - This must be the same as the size in bytes created in the cache
	 * 			otherwise a non cached byte array is allocated
	 * @return byte[] from the cache or externally allocated
	 */
	public byte[] allocate(int size)
	{
		
		byte[] buffer=null;
		// Must be of the same size or do a new allocation
		if (size!=myBufSize)
			return new byte[size];
		// Otherwise just return the buffer pointers
		synchronized(myCache)
		{
			if (myCache.size()!=0)
			{
				buffer = (byte[])myCache.get();
				if (buffer!=null)
				{
					// hit and miss are counted once per call and feed the totals reported through
					// fCacheController.
					hit++;
					return buffer;
				}
			}
		}
		miss++;
		return new byte[myBufSize];
	}
	/**
	 * Return a cache buffer, if we are already at maximum depth then silently ignore it
	 * @param byte[] that you wish to return to the cache
	 */
	public void deallocate(byte[] ptr)
	{
		synchronized(myCache)
		{
			// Arrays returned beyond the depth are dropped for the garbage collector. The length
			// is not checked here, so callers must return only arrays of myBufSize.
			if(myCache.size()<myDepth)
			{
				myCache.put(ptr);
			}
		}
	}
	/**
	 * Close it
	 */
	public void close()
	{
		clear();
	}
	
	public void setDepth(int depth)
	{
		myDepth = depth;
		synchronized(myCache)
		{
			// Lowering the depth discards pooled arrays until the pool fits.
			while (myCache.size()>myDepth)
			{
				myCache.get();
			}
		}
	}
}
