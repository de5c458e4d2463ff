package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * 
 * fPersistentConstants holds all the system level and default constant values used in 
 * persistent Channel stores and event managers.
 * 
 *
 */
public class fPersistentConstants 
{
    public static final boolean sDebug = fEnvironment.isDebugEnabled("EventManager");
    
    /**
     * Indexes into sMyNames: sMixed selects "Mixed" and sPersistent selects "Persistent", so the
     * two must stay in step.
     */
    protected static final int sMixed = 0;
    protected static final int sPersistent = 1;
    protected static final int sMyEventHeaderSize = 12;
    protected static final int sEventHeaderSize = 16;
    
    /**
     * 1048576 bytes; the size defaults below are multiples of it.
     */
    public static final int ONE_MB = 1024 * 1024;
    
    protected static final String[] sMyNames = new String[] { "Mixed", "Persistent" };
    
    //configuration settings for the persistent channel stores
    protected static int sMaxFileSize = fSystemConfiguration.getInt("MaxFileSize",getMaintenanceThresholdFileSize());
    /**
     * Without a "MaxMemSize" setting this falls back to getMaintenanceMemoryThreshold(), also
     * 104857600 bytes.
     */
    protected static int sMaxMemSize = fSystemConfiguration.getInt("MaxMemSize",getMaintenanceMemoryThreshold());
    /**
     * The setting key is "MaxSpindleFileSize", not the field name; the default works out to
     * 524288000 bytes and is kept as a long.
     */
    protected static long sMaxMemStoreFileSize = fSystemConfiguration.getLong("MaxSpindleFileSize",500 * ONE_MB); // default is 500MB
    /**
     * Read once when the class loads and final, so changing the setting later has no effect until
     * restart.
     */
    public static final int CACHE_SIZE = fSystemConfiguration.getInt("CACHE_SIZE",10000 );
    /**
     * Used as the page size passed to the event manager superclass when a manager is constructed,
     * so changing it later only affects managers built afterwards.
     */
    protected static int sMyPageSize = 5000;
    private static boolean sEnableCaching = false;
    private static boolean sEnableBufferedReads = true;
    private static long sMaxSyncTime = 1000;
    private static int sDefaultBatchSize = 50;
    private static int sMaxTimeBetweenSync = 20;
    private static int sBufferSize = 32 * 1024;
    private static int sFactoryBufferSize = 1024 * 1024;
    private static int sMaxCacheableSize = 1024 * 1024;
    
    
    /**
     * Appended to a channel name to form its key file name, so "chan" is stored as "chan.mem".
     */
    public static final String PERSISTED_STORE_FILE_EXTENSION = ".mem";
    
    /**
     * Sets the maximum Store file size.
     * 
     * @param maxsize Maximum capacity in bytes
     */
    public static void setMaxFileSize(int maxsize)
    {
        // Stored unchecked; zero or negative values are accepted as given.
        sMaxFileSize = maxsize;
    }
    
    /**
     * This will return the byte size of the max size of data stored in memory
     * 
     * @return
     */
    public static int getMaxMemSize()
    {
        return sMaxMemSize;
    }
    
    /**
     * This will set the byte size of the max size of data stored in memory
     * 
     * @param size
     */
    public static void setMaxMemSize(int size)
    {
        sMaxMemSize = size;
    }
    
    /**
     * This will return the maximum byte size of a memory store file
     * 
     * @return
     */
    public static long getMaxStoreMemFileSize()
    {
        return sMaxMemStoreFileSize;
    }
    
    /**
     * This will set the maximum byte size of a memory store file
     * 
     * @param size
     */
    public static void setMaxStoreMemFileSize(long size)
    {
        sMaxMemStoreFileSize = size;
    }
    
    /**
     * Returns the maximum Cacheable size.
     * 
     * @return Maximum capacity in bytes
     */
    public static int getMaxCacheableSize()
    {
        return sMaxCacheableSize;
    }
    
    /**
     * Sets the maximum Cacheable size.
     * 
     * @param max The maximum cache size in bytes
     */
    public static void setMaxCacheableSize(int max)
    {
        sMaxCacheableSize = max;
    }
    
    /**
     * The default page size being used in the store. The value is number ordered by event ID.
     * @return default page size
     */
    public static int getPageSize()
    {
        return sMyPageSize;
    }
    
    /**
     * The default page size being used in the store. The value is number ordered by event ID.
     * @param pageSize
     */
    public static void setPageSize(int pageSize)
    {
        // Not validated; a value of zero or less is stored unchanged.
        sMyPageSize = pageSize;  
    }
    
    /**
	 * Checks to see if caching is enabled
	 * 
	 * @return true if caching is enabled
	 */
	public static boolean getAllowCaching()
	{
		return sEnableCaching;
	}
	
	public static void setAllowCaching(boolean enable)
	{
		sEnableCaching = enable;
	}
	
	public static int getFactoryBufferSize()
	{
        return sFactoryBufferSize;
    }
	
	public static void setFactoryBufferSize(int size)
	{
        sFactoryBufferSize = size;
    }
	
	public static int getBufferSize()
	{
        return sBufferSize;
    }
	
	public static void setBufferSize(int size)
	{
        sBufferSize = size;
    }

    /**
     * @return the defaultBatchSize
     */
    public static int getDefaultBatchSize()
    {
        return sDefaultBatchSize;
    }

    /**
     * @param defaultBatchSize the defaultBatchSize to set
     */
    public static void setDefaultBatchSize(int defaultBatchSize)
    {
        sDefaultBatchSize = defaultBatchSize;
    }

    /**
     * @return the maxTimeBetweenSync
     */
    public static int getMaxTimeBetweenSync()
    {
        return sMaxTimeBetweenSync;
    }

    /**
     * @param maxTimeBetweenSync the maxTimeBetweenSync to set
     */
    public static void setMaxTimeBetweenSync(int maxTimeBetweenSync)
    {
        sMaxTimeBetweenSync = maxTimeBetweenSync;
    }
    
    /**
     * Returns the amount of space that the file is checked against when a maintenance is to be performed
     * 
     * @return the size of the threshold
     */
    public static int getMaintenanceThresholdFileSize() {
    	// 100 * ONE_MB = 104857600, which still fits in an int; a factor above 2047 would overflow
    	// int.
    	return 100 * ONE_MB;
    }
    
    /**
     * Returns the amount of space that the channel is checked against when a maintenance is to be performed, this 
     * would just be against the event store reserved memory.
     * 
     * @return the size of the threshold
     */
    public static int getMaintenanceMemoryThreshold() {
    	// Same 104857600-byte value as the file threshold, returned separately so the two can
    	// differ.
    	return 100 * ONE_MB;
    }
    
    public static long getMaxSyncTime() {
    	return sMaxSyncTime;
    }
    
    public static void setMaxSyncTime(long time) {
    	sMaxSyncTime = time;
    }
}
