package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;

/** This class contains all the information related to the properties of a Nirvana store (channel or queue)
 *
 *
 */
public final class nStoreProperties
{

	/**
	 * Backing dictionary supplied by the constructor; every property is read from and written to
	 * it by key, so shared dictionaries see each other's changes.
	 */
	private fEventDictionary myParameters;

	/**
	 * Copies each property through its setter, so the setters' range rules apply again:
	 * out-of-range batch size or time removes the key rather than copying it.
	 */
	public void copy(nStoreProperties properties)
	{
		// Any failure, such as an invalid priority or stamp value, is only logged, and the
		// properties already copied before it remain set.
		try
		{
			setCacheOnReload(properties.getCacheOnReload());
			setEnableCaching(properties.getEnableCaching());
			setHonorCapacityWhenFull(properties.getHonorCapacityWhenFull());
			setPerformAutomaticMaintenance(properties.getPerformAutomaticMaintenance());
			setSyncBatchTime(properties.getSyncBatchTime());
			setSyncMaxBatchSize(properties.getSyncMaxBatchSize());
			setSyncOnEachWrite(properties.canSyncOnEachWrite());
			setClientMergeEngineClassname(properties.getClientMergeEngineClassname());
			setPriority(properties.getPriority());
			setStampDictionary(properties.getStampDictionary());
			enableMulticast(properties.enableMulticast());
			setMultiFileEventsPerSpindle(properties.getMultiFileEventsPerSpindle());
		} catch (Exception e)
		{
			nConstants.logger.error("Exception in nStoreProperties : " + e.getMessage());
		}
	}
	/**
	 * Returns the current value of HonourCapacity
	 *
	 * @return the current value of HonourCapacity. Returns false if HonourCapacity has not been set
	 */
	public boolean getHonorCapacityWhenFull()
	{
		// Missing key defaults to false.
		if (myParameters.containsKey("HonourCapacity"))
			return myParameters.getBoolean("HonourCapacity");
		else
			return false;
	}

	/**
	 * Sets the HonourCapacity to the specified value. HonourCapacity is used to specify how the Channel will behave when its capacity has been reached and a
	 * publisher tries to publish more data. If HonourCapacity is set to true then no more data will be accepted until the Channels Preferred
	 * Capacity has been achieved. From this point on, the system will perform automatic maintenance on the Channel to make more space available. If
	 * HonourCapacity is set to false, then publishers that publish at a greater rate than the consumers subsciptibe from will cause the Channel size to grow
	 * at the same rate as the publish rate until the Hard Capcaity has been reached. At which point the system will remove data until the Preferred Capacity
	 * is reached.
	 *
	 * @param honourCapacity if set to true, the channel will not exceed its preferred capacity limits and maintenance will be executed if this limit is
	 *        breached. If false, the channel can exceed its preferred limits and data will only be removed from this channel if the hard capacity is exceeded
	 */
	public void setHonorCapacityWhenFull(boolean honourCapacity)
	{
		myParameters.put("HonourCapacity", honourCapacity);
	}

	/**
	 * Returns the current value of SyncOnWrite
	 *
	 * @return the current value of SyncOnWrite. Returns false if SyncOnWrite has not been set
	 */
	public boolean canSyncOnEachWrite()
	{
		if (myParameters.containsKey("SyncOnWrite"))
			return myParameters.getBoolean("SyncOnWrite");
		else
			return false;
	}

	/**
	 * Enables synchronous writes to the disk file for the backing store of this Channel. If SyncOnWrite is set to true, then the OS will perform a sync like
	 * call to ensure that the data gets on the disk before returning from the server. In some cases this will slow down the event saving rate, however, it will
	 * ensure consistency between the disk file and what has been sent to clients. By default this is set to false for performance reasons. If you wish to use
	 * Sync on write then use this method to set it to true.
	 *
	 * @param syncOnEachWrite if set to true SyncOnWrite will be enabled, if set to false SyncOnWrite will be disabled
	 */
	public void setSyncOnEachWrite(boolean syncOnEachWrite)
	{
		// False removes the key instead of storing false; the getter reports false either way.
		if (syncOnEachWrite)
			myParameters.put("SyncOnWrite", true);
		else
			myParameters.remove("SyncOnWrite");
	}

	/**
	 * Returns the max number of Events in a batch when writing events to a disk file
	 *
	 * @return the max number of Events in a batch when writing events to a disk file. Returns 0 if SyncBatchSize has not been set
	 */
	public int getSyncMaxBatchSize()
	{
		// Returns 0 if no value specified
		if (myParameters.containsKey("SyncBatchSize"))
		{
			return myParameters.getInt("SyncBatchSize");
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Defines the maximum number of Events in a batch when writing events to a disk file. This method can be used to specify the number of Events to write
	 * before triggering a Sync to the Disk.
	 *
	 * @param maxBatchSize the maximum number of Events in a batch when writing events to a disk file. Accepted values (1 - 999)
	 */
	public void setSyncMaxBatchSize(int maxBatchSize)
	{
		// Clear property as value specified out of range
		if (maxBatchSize < 1 || maxBatchSize >= 1000)
			myParameters.remove("SyncBatchSize");
		else
		{
			myParameters.put("SyncBatchSize", maxBatchSize);
		}
	}

	/**
	 * Returns the max number of milliseconds between each Sync call when writing events to a disk file
	 *
	 * @return the max number of milliseconds between each Sync call when writing events to a disk file. Returns 0 if SyncTime has not been set
	 */
	public int getSyncBatchTime()
	{
		// Missing key means 0, matching the setter's removal of out-of-range values.
		if (myParameters.containsKey("SyncTime"))
			return myParameters.getInt("SyncTime");
		// If no value specified the value returns 0
		else
			return 0;
	}

	/**
	 * Defines the maximum number of milliseconds between each Sync call when writing events to a disk file. This method can be used to specify the number of
	 * millisecond between each sync to disk operation.
	 *
	 * @param syncTime the maximum number of milliseconds between each Sync call when writing events to a disk file. Accepted values (2 - 999)
	 */
	public void setSyncBatchTime(int syncTime)
	{
		// Clear property as value specified out of range
		if (syncTime <= 1 || syncTime >= 1000)
			myParameters.remove("SyncTime");
		else
		{
			myParameters.put("SyncTime", syncTime);
		}

	}

	/**
	 * Returns the current value of PerformMaint
	 *
	 * @return the current value of PerformMaint. Returns false if PerformMaint has not been set
	 */
	public boolean getPerformAutomaticMaintenance()
	{
		if (myParameters.containsKey("PerformMaint"))
			return myParameters.getBoolean("PerformMaint");
		else
			return false;
	}

	/**
	 * If set to true then a system will maintain an index to the events that are written to the channel for the purpose of delivering them on reconnect for a
	 * Durable Subscriber or Queue Readers if the Merge Engine is set.
	 *
	 * @param performMaint if set to true then automatic server maintenance is performed against the channel. If set to false, it isn't. This is set to false
	 *        by default
	 */
	public void setPerformAutomaticMaintenance(boolean performMaint)
	{
		myParameters.put("PerformMaint", performMaint);
	}

	/**
	 * Gets the Classname of the Client Merge Engine for this Channel
	 *
	 * @return MergeClassName the Classname of the Client Merge Engine for this Channel
	 */
	public String getClientMergeEngineClassname()
	{
		// No containsKey check, so behaviour for an unset class name depends on the dictionary's
		// getString.
		return myParameters.getString("MergeClassName");
	}

	/**
	 * Registers a ClientMergeEngine implementation for this channel e.g. CashBalanceEngine This should be the name of the Classname to use without the .class
	 * e.g. sysImpl.demo.engines.grenoble.ClientAckWindowEngine
	 *
	 * @param mergeClassName the Classname implementation of the ClientMergeEngine to use as a String. Use null to unset the ClientMergeEngine for this
	 *        channel
	 */
	public void setClientMergeEngineClassname(String mergeClassName)
	{
		// Null removes the key so no merge engine is recorded.
		if (mergeClassName != null)
			myParameters.put("MergeClassName", mergeClassName);
		else
			myParameters.remove("MergeClassName");
	}

	/**
	 * Returns the current value of EnableCaching
	 *
	 * @return the current value of EnableCaching. Returns true if EnableCaching has not been set
	 */
	public boolean getEnableCaching()
	{
		// Unlike most flags here, a missing key defaults to true.
		if (myParameters.containsKey("EnableCaching"))
			return myParameters.getBoolean("EnableCaching");
		else
			return true;
	}

	/**
	 * If set to true then all of the event data is stored in an index for very fast access if the channel has no subscribers in relation to others. If the
	 * channel has subscribers connected to it, then it behaves as it would if this were set to false. If set to false, then data is read from the disk file
	 * into a buffer for faster access where possible and data access from the disk can be random depending on the position of the client to the head of the
	 * channel. This is set to true by default.
	 *
	 * @param enableCaching if set to true then event data will be indexed between consumption and access to events will be served from the index. If set to
	 *        false then the system will access the disk file directly
	 */
	public void setEnableCaching(boolean enableCaching)
	{
		myParameters.put("EnableCaching", enableCaching);
	}

	/**
	 * Returns the current value of CacheOnReload
	 *
	 * @return the current value of CacheOnReload. Returns true if CacheOnReload has not been set
	 */
	public boolean getCacheOnReload()
	{
		// Missing key defaults to true, as for EnableCaching.
		if (myParameters.containsKey("CacheOnReload"))
			return myParameters.getBoolean("CacheOnReload");
		else
			return true;
	}

	/**
	 * If set to true then all of the event data is stored in an index on the servers restart
	 *
	 * @param b if set to true then event data will be indexed on the servers restart
	 */
	public void setCacheOnReload(boolean b)
	{
		myParameters.put("CacheOnReload", b);
	}

	/**
	 * Priority level of a server. An implementation could check the Priority Level of each Server an use the one with lowest priority/or highest to stream
	 * events from etc. Useful for DR. 0 - 9 values.
	 *
	 * @param priorityLevel the priority level of the server. A low value suggests a high priority.
	 * @throws nIllegalArgumentException if the priority level is less than 0 or greater than 9
	 */
	public void setPriority(int priorityLevel) throws nIllegalArgumentException
	{
		// Accepts 0 to 9 inclusive and throws otherwise; the message text says 1 to 10, but the
		// check is 0 to 9.
		if ((priorityLevel >= 0) && (priorityLevel <= 9))
		{
			myParameters.put("Priority", priorityLevel);
		}
		else
		{
			throw new nIllegalArgumentException("Invalid priority level set : " + priorityLevel + ". Must be a value between 1 and 10");
		}
	}

	/**
	 * returns the current priority level of the Channel.
	 *
	 * @return the current priority level
	 */
	public int getPriority()
	{
		// 4 is the default when no priority is stored.
		int priority = 4;
		if (myParameters.containsKey("Priority"))
		{
			priority = myParameters.getInt("Priority");
		}
		else
			return priority;

		// Validate priority level
		if ((priority < 0) || (priority > 9))
		{
			priority = 4;
		}

		return priority;
	}

	/**
	 * Get the stamp dictionary value.
	 * @return -1: do not add the event size to the total dictionary size; 0: add the event size to the total dictionary size, the event will be removed after the dictionary is sent; 1: add the size of the event to the total dictionary size, does not remove the event after the dictionary is sent;
	 */
	public int getStampDictionary() {
		// Read without a containsKey check, so the unset case depends on the dictionary's getInt.
		return myParameters.getInt("StampDictionary");
	}

	/**
	 * Set the stamp dictionary value.
	 * @param stampValue -1: do not add the event size to the total dictionary size; 0: add the event size to the total dictionary size, the event will be removed after the dictionary is sent; 1: add the size of the event to the total dictionary size, does not remove the event after the dictionary is sent;
	 */
	public void setStampDictionary(int stampValue) {
		// Only -1, 0 and 1 are accepted; anything else throws the unchecked
		// IllegalArgumentException, not nIllegalArgumentException.
		if (stampValue == 1 || stampValue == -1 || stampValue == 0) {
			myParameters.put("StampDictionary", stampValue);
			myParameters.put("StampDictionary", stampValue);
		} else {
			throw new IllegalArgumentException("StampDictionary must have one of the following values: [1, -1, 0].");
		}
	}

	/**
	 * Get the multiFileEventsPerSpindle value.
	 * @return Number of events to store on a single file.
	 */
	public int getMultiFileEventsPerSpindle()
	{
		if (myParameters.containsKey("multiFileEventsPerSpindle"))
		{
			return myParameters.getInt("multiFileEventsPerSpindle");
		}
		else return 0;
	}

	/**
	 * Set the multiFileEventsPerSpindle value.
	 * @param value Number of events to store on a single file.
	 */
	public void setMultiFileEventsPerSpindle(int value)
	{
		// Any int is stored without range checks; the getter returns 0 when unset.
		myParameters.put("multiFileEventsPerSpindle", value);
	}

	/**
	 * Missing key defaults to false.
	 */
	public boolean enableMulticast()
	{
		if (myParameters.containsKey("EnableMulticast"))
			return  myParameters.getBoolean("EnableMulticast");
		else return false;

	}

	/**
	 * Enables multicast on a given channel
	 * @param enableMulticast a boolean value
	 */
	public void enableMulticast(boolean enableMulticast)
	{
		// Any existing entry is removed before the new value is put.
		if (myParameters.containsKey("EnableMulticast"))
		{
			myParameters.remove("EnableMulticast");
		}
		myParameters.put("EnableMulticast", enableMulticast);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
		{
			return false;
		}

		if (o == this)
		{
			return true;
		}

		if (!(o instanceof nStoreProperties))
		{
			return false;
		}

		// Compares through the getters, so an unset key equals its default; for example unset
		// EnableCaching equals an explicit true.
		if (this.getPerformAutomaticMaintenance() != ((nStoreProperties) o).getPerformAutomaticMaintenance())
		{
			return false;
		}

		if (this.getHonorCapacityWhenFull() != ((nStoreProperties) o).getHonorCapacityWhenFull())
		{
			return false;
		}

		if (this.getEnableCaching() != ((nStoreProperties) o).getEnableCaching())
		{
			return false;
		}

		if (this.getCacheOnReload() != ((nStoreProperties) o).getCacheOnReload())
		{
			return false;
		}

		if (this.enableMulticast() != ((nStoreProperties) o).enableMulticast())
		{
			return false;
		}

		if (this.canSyncOnEachWrite() != ((nStoreProperties) o).canSyncOnEachWrite())
		{
			return false;
		}

		if (this.getSyncMaxBatchSize() != ((nStoreProperties) o).getSyncMaxBatchSize())
		{
			return false;
		}

		if (this.getSyncBatchTime() != ((nStoreProperties) o).getSyncBatchTime())
		{
			return false;
		}

		if (this.getPriority() != ((nStoreProperties) o).getPriority())
		{
			return false;
		}

		if (this.getMultiFileEventsPerSpindle() != ((nStoreProperties) o).getMultiFileEventsPerSpindle())
		{
			return false;
		}

		// Stamp dictionary is compared last; there is no matching hashCode override in this class.
		if (this.getStampDictionary() != ((nStoreProperties) o).getStampDictionary())
		{
			return false;
		}

		return true;
	}

	/**
	 * constructor
	 *
	 * @param ev <code>fEventDictionary</code> of properties
	 */
	protected nStoreProperties(fEventDictionary ev)
	{
		this.myParameters = ev;
	}
}
