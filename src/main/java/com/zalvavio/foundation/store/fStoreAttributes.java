package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fAutoDeleteEventListener;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fIndexManagement;
import com.zalvavio.foundation.persist.fPersistentConstants;

/**
 * What {@link fStoreFactory} needs to build a store: its type, file name and event factory, and
 * the optional settings, which default to no TTL, no capacity, a single file and the first key 0.
 */
public class fStoreAttributes
{
	private final fStoreType myType;
	private final String myFileName;
	private final fBaseEventFactory myEventFactory;
	private long myCapacity = 0;
	private long myTtl = 0;
	/**
	 * Starts at -1 so that, with keys handed out from this value plus one, the first key is 0.
	 */
	private long myInitialID = -1;
	private fIndexManagement myIndexManagement;
	private int myEventsPerSpindle = 0;
	private int mySyncBatchSize = 0;
	private int mySyncBatchTime = 0;
	/**
	 * Read from fPersistentConstants when each instance is built, so a change there affects only
	 * attributes created afterwards.
	 */
	private boolean isAllowCaching = fPersistentConstants.getAllowCaching();
	private boolean isCacheOnReload = false;
	private boolean isSyncWrites = false;
	private boolean isHonorCapacity = false;
	private fAutoDeleteEventListener myAutoDelEventListener;

	/**
	 * Only type, file name and factory are fixed here. The optional settings keep their defaults
	 * until a setter changes them.
	 */
	public fStoreAttributes(fStoreType type, String fileName, fBaseEventFactory eventFactory)
	{
		myType = type;
		myFileName = fileName;
		myEventFactory = eventFactory;
	}

	public fStoreType getType()
	{
		return myType;
	}

	public String getFileName()
	{
		return myFileName;
	}

	public fBaseEventFactory getEventFactory()
	{
		return myEventFactory;
	}

	public long getCapacity()
	{
		return myCapacity;
	}

	public void setCapacity(long capacity)
	{
		myCapacity = capacity;
	}

	public long getTtl()
	{
		return myTtl;
	}

	public void setTtl(long ttl)
	{
		myTtl = ttl;
	}

	/**
	 * The key before the first event: the store hands out keys from this value plus one.
	 */
	public long getInitialID()
	{
		return myInitialID;
	}

	public void setInitialID(long initialID)
	{
		myInitialID = initialID;
	}

	public fIndexManagement getIndexManagement()
	{
		return myIndexManagement;
	}

	/**
	 * Above zero, a PERSISTENT or MIXED store is split into files of this many events.
	 */
	public int getEventsPerSpindle()
	{
		return myEventsPerSpindle;
	}

	public void setEventsPerSpindle(int eventsPerSpindle)
	{
		myEventsPerSpindle = eventsPerSpindle;
	}

	public int getSyncBatchSize()
	{
		return mySyncBatchSize;
	}

	public int getSyncBatchTime()
	{
		return mySyncBatchTime;
	}

	public boolean isAllowCaching()
	{
		return isAllowCaching;
	}

	public void setAllowCaching(boolean allowCaching)
	{
		isAllowCaching = allowCaching;
	}

	public boolean isCacheOnReload()
	{
		return isCacheOnReload;
	}

	public boolean isSyncWrites()
	{
		return isSyncWrites;
	}

	/**
	 * True when the store itself keeps to its capacity, so no capacity task is scheduled for it.
	 */
	public boolean isHonorCapacity()
	{
		return isHonorCapacity;
	}

	public fAutoDeleteEventListener getAutoDelEventListener()
	{
		return myAutoDelEventListener;
	}

	/**
	 * The event factory, index management and auto-delete listener are not part of this text.
	 */
	public String toString()
	{
		return "Type:" + myType + " File:" + myFileName + " Capacity:" + myCapacity + " TTL:" + myTtl + " InitialID:"
				+ myInitialID + " EventsPerSpindle:" + myEventsPerSpindle + " SyncWrites:" + isSyncWrites
				+ " SyncBatchSize:" + mySyncBatchSize + " SyncBatchTime:" + mySyncBatchTime + " AllowCaching:"
				+ isAllowCaching + " CacheOnReload:" + isCacheOnReload + " HonorCapacity:" + isHonorCapacity;
	}
}
