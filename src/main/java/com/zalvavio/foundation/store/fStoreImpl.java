/*
 * Combines one event manager, which holds the events themselves, with a registry of named index
 * managers and an optional task manager. Most methods pass straight through to the event manager.
 * The store adds shutdown ordering, closing tasks first, then every index, then the event manager,
 * and keeps index bookkeeping, since each index removes itself from the registry when it closes.
 * createIndex both builds and registers a persistent index.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fPersistentExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class fStoreImpl implements fStore
{
	private final fEventManager myEventStore;
	/**
	 * Keyed by index name in insertion order, so shutdown visits indexes in the order they were
	 * added; adding a second index under an existing name replaces the first.
	 */
	private final LinkedHashMap<String, fEventIndexManager> myIndexes;
	private final fStoreAttributes myAttributes;
	/**
	 * Null until setupEventTasks runs.
	 */
	private fStoreTaskManager myEventManagement;

	public void close() throws IOException
	{
		if (myEventManagement != null)
		{
			myEventManagement.close();
		}
		// Iterates a copy because each index's close calls back into remove, which would change
		// the map mid-iteration and raise ConcurrentModificationException.
		for (fEventIndexManager iterator : new ArrayList<fEventIndexManager>(myIndexes.values()))
		{
			iterator.close();
		}
		myEventStore.close();
		
	}

	public void destroy() throws IOException
	{
		if (myEventManagement != null)
		{
			myEventManagement.close();
		}
		for (fEventIndexManager iterator : new ArrayList<fEventIndexManager>(myIndexes.values()))
		{
			iterator.destroy();
		}
		myEventStore.destroy(true);
		
	}

	public fEventIndexManager createIndex(String name, long deliverFrom, fFilter filter, fStoreIndexStatus status, boolean eidList, StoreLogger auditor) throws IOException
	{
	    // Every persistent index gets the fixed BITSET_SIZE from Constants.
	    fPersistentExclusiveIndexManager pem = new fPersistentExclusiveIndexManager(this, name, deliverFrom, filter, Constants.BITSET_SIZE, status, eidList, auditor);
	    add(pem);
	    return pem;
	}
	
    /**
     * The filtered manager is built over an existing parent index; this method does not call add,
     * so it is not put into myIndexes here.
     */
    public fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager parent, StoreLogger auditor)
    {
        return new fFilteredExclusiveIndexManager(this, name, filter, parent, auditor);
    }
    
    /**
     * True once setupEventTasks has created a task manager; close does not reset the field.
     */
    public boolean tasksRunning()
    {
    	return myEventManagement != null;
    }

	public void setupEventTasks(Object source, fChangeNotifiable notify, long checkInterval, boolean autoPurge)
	{
		// TTL and capacity are passed as values read from the event manager at the time of this
		// call.
		myEventManagement = new fStoreTaskManager(source, notify, myEventStore, myEventStore.getTTL(), myEventStore.getCapacity(), checkInterval, myAttributes.isHonorCapacity());
		myEventManagement.setAutoPurge(autoPurge);
	}
	
	public fStoreTaskManager getEventTasks()
	{
		return myEventManagement;
	}

	protected fStoreImpl(fEventManager eventManager,  fStoreAttributes attributes)
	{
		super();
		myEventStore = eventManager;
		myIndexes = new LinkedHashMap<>();
		myAttributes = attributes;
	}

	public fEventManager getEventStore() {
		return myEventStore;

	}
	
	public void add(fEventIndexManager mgr)
	{
		myIndexes.put(mgr.getName(), mgr);
	}
	
	/**
	 * Removes by name, so it drops whichever manager is currently registered under mgr's name.
	 */
	public void remove(fEventIndexManager mgr)
	{
		myIndexes.remove(mgr.getName());
	}
	
	public fBaseEvent getEvent(long key)
	{
		return myEventStore.getEvent(key);
	}

	public int getEvents(long key, fBaseEvent[] events)
	{
		return myEventStore.getEvents(key, events);
	}
	
	public fBaseEvent[] getEvents(fFilter filter)
	{
		return myEventStore.getEvents(filter);
	}

    public long getFirstEventKey()
    {
        return myEventStore.getFirstStoredKey();
    }

	public void setLastEventKey(long eid) throws IOException
	{
		myEventStore.setLastEID(eid);
	}
    
    public boolean containsEvent(long eid)
    {
        return myEventStore.containsEvent(eid);
    }

    public long getLastEventKey()
    {
        return myEventStore.getLastKey();
    }

	public long getLastEventAvailableKey() {      
        return myEventStore.getLastStoredKey();
	}

	public long allocateEventKey()
	{
		return myEventStore.getNextKey();
	}

	public long getNumberOfEvents() {
		return myEventStore.getNoEvents();
	}


	public float getPercentageFree() {
        return myEventStore.getPercentFree();
	}

	public int removeEvent(long eid)
	{
	    return myEventStore.purgeEvents(eid);
	}
	
	public int removeEvents(long earliestEid, long latestEid)
	{
		// Equal bounds use the single-id purge, so removeEvents(7, 7) purges only event 7, the
		// same as removeEvent(7).
		if (earliestEid == latestEid)
		{
			return myEventStore.purgeEvents(earliestEid);
		}
		else
		{
			return myEventStore.purgeEvents(earliestEid, latestEid);
		}
	}
	
	public int removeEvents(long earliestEid, long latestEid, fFilter filter)
	{
		return myEventStore.purgeEvents(earliestEid, latestEid, filter);
	}

	public void addEvent(fBaseEvent event) {
		myEventStore.putEvent(event);

	}

	public void replaceEvent(fBaseEvent event)
	{
	    // The event's own key selects the entry that is swapped.
	    myEventStore.atomicSwapEvent(event, event.getKey());
	}

	public void performMaintenance(fMaintenanceListener maintenanceListener)
	{
	    myEventStore.performMaintenance(maintenanceListener);
	}


	/**
	 * Goes to the maintenance overload that takes a path.
	 */
	public void renameStore(String maintenancePath)
	{
	    myEventStore.performMaintenance(maintenancePath);

	}

	public boolean isCorrupt()
	{
	    // Only buffered event managers can report corruption; any other kind of event manager
	    // yields false here.
	    if(myEventStore instanceof fBufferedEventManager)
	    {
	    	return ((fBufferedEventManager) myEventStore).isCorrupted();
	    }
	    return false;
	}

	public void setSync(boolean sync)
	{
        myEventStore.getSyncManager().setSyncFlag(sync);
	}

	public void setSyncBatchSize(int sync)
	{
	    myEventStore.getSyncManager().setSyncBatchSize(sync);

	}

	public void setSyncBatchTime(int syncTime)
	{
        myEventStore.getSyncManager().setSyncBatchTime(syncTime);

	}

	public void forceEventKeyPersist() throws IOException
	{
	    myEventStore.updateEventId();
	}

	public void removeAll()
	{
	    myEventStore.purgeAll();

	}

	public void setAutoPurge(boolean purge)
	{
		if (fConstants.logger.isInfoEnabled())
		{
			fConstants.logger.info("Setting enable auto purge to "+purge+" for store: "+myAttributes.getFileName());
		}
		myEventStore.setAutoPurge(purge);
	}

	public fEventIterator getEventIterator()
	{
		return new fEventIterator(myEventStore);
	}

	public long usedSpace()
	{
		return myEventStore.usedSpace();
	}
	
	public long getEventTimeStored(long eid)
	throws fException
	{
		return myEventStore.getEventTimeStored(eid);
	}

	public float getCacheHitRatio()
	{
		return myEventStore.getCacheHitRatio();
	}

	public long getUsedMemory()
	{
		// Always 0 for this implementation.
		return 0L;
	}
}
