/*
 * Owns the thread pool that runs a client session's event-processing tasks. A pool exists only
 * after initialise or enableThreading; close releases it, after which addTask throws. When the
 * shared-pool property is set, the common pool is used and is never closed or resized here.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class nThreadManager
{
	/** The default size of thread pools */
	public static final int DEFAULT_THREAD_POOL_SIZE = 4;
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean isUseSharedThreadPool = Boolean.parseBoolean(fSystemConfiguration.getProperty("com.zallador.um.client.useSharedThreadPool", "false"));

	static {
	    if(isUseSharedThreadPool) {
            nConstants.logger.info("Using shared thread pool for client sessions since 'com.zallador.um.client.useSharedThreadPool' system property is set to true");
        }
	}
	
    private final String myUniqueSessionID;
    
	private fThreadPool myThreadPool;
	private int myThreadPoolSize;
	
	public nThreadManager(String uniqueSessionId)
	{
		myUniqueSessionID = uniqueSessionId;
		myThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
	}
	
	public void initialise()
	{
		createThreadPool();
	}
	
	private synchronized void createThreadPool()
	{
	    if (isUseSharedThreadPool) {
	        myThreadPool = fThreadPool.getCommonThreadPool();
	    }
	    
	    // Builds a private pool with a minimum of 1 thread and the current size as maximum when no
	    // shared pool is configured or the common pool is null.
	    if (myThreadPool == null) {
    		myThreadPool = new fThreadPool("UM-Event-Processing-Pool: " + myUniqueSessionID, 1 , myThreadPoolSize);
	    }
	}

	/**
	 * closes the thread pool managed by this thread manager.
	 */
	private synchronized void closeThreadPool()
	{
		if (myThreadPool != null)
		{
			// A shared pool is only dropped, not closed, since other sessions may use it.
			if (!isUseSharedThreadPool) {
    			myThreadPool.close();
    			nConstants.logger.trace("Closed thread pool " + myThreadPool.getName());
			}
        	myThreadPool = null;
		}
	}
	
	public void enableThreading()
	{
		if (myThreadPool == null)
		{
			createThreadPool();
		}
	}
	
	public void setThreadPoolSize(int size)
	{
	    // Values below 1 become 2, so setThreadPoolSize(0) stores 2.
	    if(size < 1)
        {
	        size = 2;
        }
		// Only a private pool that already exists is resized at once; otherwise the size applies
		// when the pool is next created.
		if (myThreadPool != null && !isUseSharedThreadPool)
		{
		    //Dynamically update if initialised
			myThreadPool.setMaxSize(size);
		}
		myThreadPoolSize = size;
	}
	
	public int getThreadPoolSize()
	{
		return myThreadPoolSize;
	}
	
	public void close()
	{
		closeThreadPool();
	}

	public synchronized boolean addTask(final fTask t)
	{
		if (myThreadPool != null)
		{
		    myThreadPool.addTask(t);
			return true;
		}

        // Reached before initialise, before enableThreading or after close.
        throw new IllegalStateException("Cannot add task "+t+", thread manager not initialized or already closed.");
	}

	public void setMinimumPoolSize(int size) {
        if(!isUseSharedThreadPool)
        {
            // Calls the pool directly, so a private pool must already have been created.
            this.myThreadPool.setMinimumSize(size);
        }
	}

	fThreadPool getThreadPool() {
		return myThreadPool;
	}

    static boolean isUseSharedThreadPool() {
        return isUseSharedThreadPool;
    }
}
