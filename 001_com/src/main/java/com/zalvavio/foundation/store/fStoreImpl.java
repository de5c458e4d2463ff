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
import com.zalvavio.foundation.store.index.fEventExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fPersistentExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;
import com.zalvavio.foundation.store.index.fVolatileExclusiveIndexManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The fStore interface represents an underlying event store that is used
 * by channels to store events.
 *
 *
 *
 */
public class fStoreImpl implements fStore
{
    private final fEventManager myEventStore;
    private final LinkedHashMap<String, fEventIndexManager> myIndexes;
    private final fStoreAttributes myAttributes;
    private fStoreTaskManager myEventManagement;
    
    /**
     * Closes a store, its task manager and its indexes.
     * 
     * @throws IOException
     */
    @Override
    public void close() throws IOException 
    {
        if (myEventManagement != null)
            myEventManagement.close();
       
        // Iterates over a copy of the values, so an index that removes itself from this store
        // while closing does not break the loop.
        for(fEventIndexManager index : new ArrayList<fEventIndexManager>(myIndexes.values()))
        {
            index.close();
        }

        // The task manager and indexes are closed before the underlying event store they read
        // from.
        myEventStore.close();
    }

    /**
     * Destroys the store
     */
	@Override
    public void destroy() throws IOException
    {
        if (myEventManagement != null)
            myEventManagement.close();
        
        // Same copy as in close, so index destroy may call remove without disturbing the
        // iteration.
        for(fEventIndexManager index : new ArrayList<fEventIndexManager>(myIndexes.values()))
        {
            index.destroy();
        }

        // Destroy closes the task manager rather than destroying it, then destroys the indexes
        // before the event store.
        myEventStore.destroy(true);
    }
    
	@Override
	public fEventIndexManager createIndex(String name, long feeder, fFilter filter, fStoreIndexStatus indexStatus, boolean isPersist, boolean isNew, StoreLogger storeIndexLogger) throws IOException
	{
		fEventExclusiveIndexManager result = null;
		if(isPersist)
		{
			// Both index kinds are built with the same size of 4096; only the persist flag picks
			// the class.
			result = new fPersistentExclusiveIndexManager(this, name, feeder, filter, 4096, indexStatus, isNew, storeIndexLogger);
		}
		else
		{
			result = new fVolatileExclusiveIndexManager(this, name, feeder, filter, 4096, indexStatus, isNew, storeIndexLogger);
		}
		// Indexes are keyed by name, so a second index with an existing name replaces the first in
		// the map.
		add(result);
		return result;
	}
	

	@Override
	public fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager sourceIEI,StoreLogger storeIndexLogger) throws IOException 
	{
		// Unlike createIndex, the filtered index is not added to this store, so close and destroy
		// do not reach it unless add is called.
		fFilteredExclusiveIndexManager filteredExclusive = new fFilteredExclusiveIndexManager(this,name,filter,sourceIEI,storeIndexLogger);
		return filteredExclusive;
	}

	@Override
	public boolean tasksRunning()
	{
	    // True once setupEventTasks has run; close and destroy leave the field set.
	    return myEventManagement != null;
	}
	
    /**
     * Sets up the asynchronous tasks that run in the background to do things like
     * event retransmits, event purges etc
     * 
     * @param sessionManagement The session that the events are associated with
     * @param retransmit The interval between retransmits being performed  
     * @param autoPurge If <code>true</code> then events are automatically purged from the store
     * when their expiration DTTM is reached otherwise they are left in the store
     */
	@Override
    public void setupEventTasks(final Object sessionManagement, final fChangeNotifiable notifiable, final long retransmit, final boolean autoPurge)
    {
        // TTL and capacity are read from the event store when this is called, so later changes to
        // them are not passed on.
        myEventManagement = new fStoreTaskManager(sessionManagement, notifiable, myEventStore, myEventStore.getTTL(), myEventStore.getCapacity(), retransmit, myAttributes.isHonorCapacity());
        myEventManagement.setAutoPurge(autoPurge);
    }
    
    /**
     * Returns a handle to the task manager that is controlling the background tasks that purge events
     * and nudge sessions etc
     * @return A fStoreTaskManager or null if {@link #setupEventTasks(Object, fChangeNotifiable, long, boolean)} has not
     * been called
     */
	@Override
    public fStoreTaskManager getEventTasks()
    {
        return myEventManagement;
    }
    
    /**
     * Protected constructor used by fStoreFactory to build a particular fStore impl
     * @param manager a concrete event manager
     * 
     */
    protected fStoreImpl(fEventManager manager, fStoreAttributes attrs)
    {
        myEventStore = manager;
        myIndexes = new LinkedHashMap<String, fEventIndexManager>();
        myAttributes = attrs;
    }
    
    /**
     * Returns the event store referred to by this proxy
     * 
     * @return the underlying event store
     */
    @Override
    public fEventManager getEventStore()
    {
        return myEventStore;
    }

	@Override
    public void add(fEventIndexManager index)
	{
		// Keyed by getName, so renaming an index after adding it would stop remove from finding
		// it.
		myIndexes.put(index.getName(),index);
	}
	
	@Override
    public void remove(fEventIndexManager index)
	{
		// Removal goes by name only, so any index sharing the name is removed.
		myIndexes.remove(index.getName());
	}
	
    /**
     * Returns the event with the matching id
     * 
     * @param q The event id to match
     * @return The event
     */
    @Override
    public fBaseEvent getEvent(long q)
    {
        return myEventStore.getEvent(q);
    }

    /**
     * Fills the supplied array with events starting from the supplied event id.
     * 
     * @param q The first event id
     * @param target The array to fill
     * @return The number of events returned
     */

    @Override
    public int getEvents(long q, fBaseEvent[] target)
    {
        return myEventStore.getEvents(q, target);
    }   
    
    /**
     * Gets the events from the store that matches the filter, the filter must have a 
     * non null expression
     * @param q The filter
     * @return The array of events
     */
    @Override
    public fBaseEvent[] getEvents(fFilter q)
    {
        return myEventStore.getEvents(q);
    }
    /**
     * Returns the oldest key currently in the store
     * 
     * @return The key
     */
    @Override
    public long getFirstEventKey()
    {
        return myEventStore.getFirstStoredKey();
    }
    
    /**
     * Set the last ID for the store
     * @param eid new id
     * @throws IOException on error saving the last EID in the file, not in memory
     */
    @Override
    public void setLastEventKey(long eid) throws IOException {
        myEventStore.setLastEID(eid);
    }
    
    /**
     * Checks the event store to see if it contains an event with the given id
     * 
     * @param q The id
     * @return <code>true</code> if the event is present representation otherwise <code>false</code>
     */
    @Override
    public boolean containsEvent(long q)
    {
        return myEventStore.containsEvent(q);
    }
    
    /**
     * Returns the most recent key (key of the last event, regardless if it was removed or not)
     * currently in the store
     *
     * @return The key
     */
    @Override
    public long getLastEventKey()
    {
        return myEventStore.getLastKey();
    }        

    /**
     * Returns the most recent event (key of the most recent still available in the store)
     *
     * @return The key
     */
    @Override
    public long getLastEventAvailableKey()
    {
        return myEventStore.getLastStoredKey();
    }       
    
    /**
     * Returns  the key that can be used for the next event
     * 
     * @return The next key
     */
    @Override
    public long allocateEventKey()
    {
        return myEventStore.getNextKey();
    }
    
    /**
     * Returns the number of events in the store
     * 
     * @return The number of events
     */
    @Override
    public long getNumberOfEvents()
    {
        return myEventStore.getNoEvents();
    }
    
    /**
     * Returns the amount of free space in the store
     * 
     * @return The amount as a float
     */
    @Override
    public float getPercentageFree()
    {
        return myEventStore.getPercentFree();
    }
    
    /**
     * Removes an event from the store
     * 
     * @param eventId The id of the event
     * @return The number of events removed
     */
    @Override
    public int removeEvent(long eventId)
    {
        // A single id is passed to purgeEvents; the returned count may be zero when no such event
        // exists.
        return myEventStore.purgeEvents(eventId);
    }
    
    /**
     * Removes all events in the supplied keys range
     * 
     * @param startId The start of the range
     * @param endId The end of the range
     * @return The number of events removed
     */
    @Override
    public int removeEvents(long startId, long endId)
    {
        return myEventStore.purgeEvents(startId, endId);
    }
    
    /**
     * Removes all events in the supplied keys range that match the filter
     * 
     * @param startId The start of the range
     * @param endId The end of the range
     * @param q The filter to match the events against
     * @return The number of events removed
     */
    @Override
    public int removeEvents(long startId, long endId, fFilter q)
    {
        return myEventStore.purgeEvents(startId, endId, q);
    }

    /**
     * Adds the supplied event to the store
     * 
     * @param event The event to serialize and store (the events key must be valid)
     */
    @Override
    public void addEvent(fBaseEvent event)
    {
        myEventStore.putEvent(event);
    }

    /**
     * Replaced an existing event (if present) said events must have a matching key
     * 
     * @param event the replacement attributes
     */
    @Override
    public void replaceEvent(fBaseEvent event)
    {
        // The key used for the swap comes from the event itself, so an event with no matching key
        // replaces nothing.
        myEventStore.atomicSwapEvent(event, event.getKey());
    }
    
    /**
     * Performs maintenance on the store to reduce the amount of space it occupies on disk.
     */
    @Override
    public void performMaintenance(fMaintenanceListener listener)
    {
        myEventStore.performMaintenance(listener);
    }

    /**
     * Renames the store by performing maintenance with the new name
     * @see com.zalvavio.foundation.store.fStore#renameStore(java.lang.String)
     */
    @Override
    public void renameStore(String newName)
    {
        // Renaming is done as a maintenance pass that writes under the new name.
        myEventStore.performMaintenance(newName);
    }

    /**
     * Checks if the store is corrupted and needs to be re-built
     * @see com.zalvavio.foundation.store.fStore#isCorrupt()
     */
    @Override
    public boolean isCorrupt()
    {
        if (myEventStore instanceof fBufferedEventManager)
            return ((fBufferedEventManager)myEventStore).isCorrupted();
        // Only buffered managers can report corruption; every other manager is treated as sound.
        return false;
    }

    /**
     * @see com.zalvavio.foundation.store.fStore#setSync(boolean)
     */
    @Override
    public void setSync(boolean toSet)
    {
        // These three setters call getSyncManager directly, so a manager that returns null throws
        // here, unlike the factory, which checks.
        myEventStore.getSyncManager().setSyncFlag(toSet);
    }

    
    /**
     * @see com.zalvavio.foundation.store.fStore#setSyncBatchSize(int)
     */
    @Override
    public void setSyncBatchSize(int size)
    {
        myEventStore.getSyncManager().setSyncBatchSize(size);
    }


    
    /**
     * @see com.zalvavio.foundation.store.fStore#setSyncBatchTime(int)
     */
    @Override
    public void setSyncBatchTime(int timeInMilisecond)
    {
        myEventStore.getSyncManager().setSyncBatchTime(timeInMilisecond);
    }


    
    /**
     * @see com.zalvavio.foundation.store.fStore#forceEventKeyPersist()
     */
    @Override
    public void forceEventKeyPersist() throws IOException
    {
        myEventStore.updateEventId();
    }
    /**
     * Purges all events from the event store
     */
    @Override
    public void removeAll()
    {
        myEventStore.purgeAll();
    }

    public void setAutoPurge(boolean enabled)
    {
        if(fConstants.logger.isInfoEnabled())
        {
        	fConstants.logger.info("Setting enable auto purge to "+enabled+" for store: "+myAttributes.getFileName());
        }
        myEventStore.setAutoPurge(enabled);
    }
    /**
     *@see com.zalvavio.foundation.store.fStore#getEventIterator()
     */
    @Override
    public fEventIterator getEventIterator()
    {
        return new fEventIterator(myEventStore);
    }
    

	@Override
	public long usedSpace()
	{
		return myEventStore.usedSpace();
	}
	

	@Override
	public long getEventTimeStored(long key) throws fException
	{
		return myEventStore.getEventTimeStored(key);
	}

	@Override
	public float getCacheHitRatio()
	{
		return myEventStore.getCacheHitRatio();
	}

	@Override
	public long getUsedMemory()
	{
		// Always reports zero, whatever the event store holds.
		return 0;
	}

}
