package com.zalvavio.foundation.memory;

/**
 * This is the base class for a cache controller allowing 
 * the CacheManager to be able to control caches in a
 * standard fashion.
 */
public abstract class fCacheController<E>
{
	/** the number of cache misses */
	protected long miss;
	
	/**  the number of cache hits*/
	protected long hit;
	
	/** Is this cache enabled */
	protected boolean isEnabled;
	
	/**
	 * @return the current size of the cache
	 */
	public abstract long usage();
	
	/**
	 * Clear the cache releasing all objects
	 */
	public abstract void clear();
	
	/**
	 * @return the buffer size of the object in the cache - 
	 * 	this is used for ByteBuffer or byte[] caches where they are all a standard size.
	 */
	public abstract int getBufSize();
	
	/**
		@return a count of the number of times the cache couldn´t service the allocate request
	*/
	public long getMissCount()
	{
		return miss;
	}
	
	/**
		@return a count of the number of times the cache CAN service the allocate request
	*/
	public long getHitCount()
	{
		return hit;
	}
	/**
	 * Allocate a new object - our controller doesn't care about its type
	 * @param bufSize - this is used when the defined buffer size = 0
	 * 		for example a cache which is allocating bytes will allocate bufSize bytes to service this call
	 * @return new object to use
	 */
	public abstract E allocate(int bufSize);
	
	/**
	 * De-allocate an object returning it to the cache
	 * @param ptr - the object to return to the cache
	 */
	public abstract void deallocate(E ptr);
	
	/**
	 * Free any memory held close the cache
	 */
	public abstract void close();

	/**
	 * Disabling also empties the cache, so no pooled objects stay held while it is off.
	 */
	public void disable()
	{
		isEnabled=false;
		clear();
	}
	/**
	 * Enabling only sets the flag. The cache refills as objects are deallocated.
	 */
	public void enable()
	{
		isEnabled=true;
	}
}
