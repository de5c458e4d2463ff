package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.system.memory.MappedInputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;
import com.zalvavio.foundation.system.memory.fMemoryRemap;
import com.zalvavio.foundation.system.memory.fPage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public abstract class fMappedManager extends fEventManager
{
	/**
	 * The file implementation that is using the MappedManager
	 */
	private final fMemoryPageManager myManager;
	
	/**
	 * The name of the file to use for storing the data
	 */
	private final String myFileName;
	
	/**
	 * The outputstream class for storing the events
	 */
	private final PagedOutputStream eos;
	
	/**
	 * The intput stream for loading the events from
	 */
	private final MappedInputStream eis;

	/**
	 * The header record for the memory pages
	 */
	private fPage myHeader;

	/**
	 * The size, in bytes, being used by the storage
	 */
	private long myStorageSpace;

	/**
	 * The last stored eid for the mapped entry
	 */
	private long myLastStoredKey;
	
	
	/**
	 * Constructs the memory manager and the growth details
	 * 
	 * @param aName the base to use for the file name
	 * @param aFactory the factory to use for the event creation
	 * @param indexManager the index management to notify of added events
	 * @param lastEid the initial last event id
	 * @param aTTL the time to live of the events
	 * @param size the capacity of the store
	 * @param init the buffer size to use 
	 * @param expandBy the details of the growth of the file
	 * @throws Exception if the store could not be mapped
	 */
	public fMappedManager(String aName, fBaseEventFactory aFactory, fIndexManagement indexManager, long lastEid, long aTTL, long size, int init, int expandBy) throws Exception
	{
		super(fPersistentConstants.getPageSize(),aFactory, false, indexManager);
		myTTL = aTTL;
		myCapacity = size;
		myFileName = aName+".mem";
		
		fMemoryManager.getInstance().addMemoryUser(this); 

		myManager = new fMemoryPageManager(createAllocator(myFileName, init, expandBy));
		eos = createOutputStream(myManager);	
		eis = new MappedInputStream();
		// Starts from the caller's last eid. If a header page is found, its stored value replaces
		// this one, even when it is lower.
		setLastEIDMemoryOnly(lastEid);
		
		// the page with unique id 0 is the header holding the last eid
		Iterator recordIt = myManager.getRecords();
		while (recordIt.hasNext())
		{
			fPage aRecord = (fPage) recordIt.next();
			if (aRecord.getUniqueId() == 0)
			{
				myHeader = aRecord;
				myHeader.seek(0);
				long myEID = myHeader.getLong();
				setLastEIDMemoryOnly(myEID);	
			}
			else
			{
				try 
				{
					fMappedEventHolder eventHolder = new fMappedEventHolder(aRecord);
					if (eventHolder.getKey() > getLastKey())
						setLastEIDMemoryOnly(eventHolder.getKey());
					inmem.add(eventHolder);
					
					if (myIndexManager != null && myIndexManager.hasInterest())
					super.add(((fBaseEventHolder)eventHolder).getEvent());
				
				} catch (IOException e) {
					// A page that cannot be read is freed before the constructor fails, so it is
					// not picked up again on the next load.
					checkIOException(e);
					myManager.deallocate(aRecord);	
					throw new Exception("Failed to map page, unable to continue");
				}
				
			}
		}
		
		// A fresh store has no page with id 0, so one is allocated. The current last key is then
		// written to offset 0 in every case.
		if (myHeader == null) 
		{
			myHeader = myManager.allocateLocked();
		}
		
		myHeader.seek(0);
		myHeader.putOrderedLong(getLastKey());
		myStorageSpace = 0;		
	}
	
	public abstract fMemoryAllocator createAllocator(String aFileName, int init, int expandBy) throws Exception;
	public abstract PagedOutputStream createOutputStream(fMemoryPageManager aMgr) throws IOException;
	
	/**
	 * A simple to store the overhead of holding an event in memory.
	 * This is used in the conjunction with the cache statistics to achieve the
	 * maintenance process.
	 */
	protected long eventHolderSizeEstimate()
	{
		// Fixed overhead per holder, 56 bytes, used with the cache statistics in maintenance.
		return fMappedEventHolder.SIZE_ESTIMATE;
	}	
	
	/**
	 * Syncs the file with the persistant store
	 * @throws IOException 
	 */
	public void performSync() throws IOException
	{
		myManager.sync();
	}
	

	/*
	 * Deletes the memory mapped file (persistent store)
	 */
	public void destroy(boolean remove)
	{
		// Closes first, so the manager's own hold on the file is released before deletion is
		// tried.
		close();
		if( remove )
		{
			File aFile = new File(myFileName);
			int myTries=0;
			// After each failed delete it runs pending finalizers and sleeps 100 ms. After 10
			// retries, about a second, it stops and the file is left in place.
			while(aFile.exists() && !aFile.delete() )
			{
				if(myTries++ < 10)
				{
					fConstants.logger.error("File was unable to be deleted "+myFileName);
					Runtime.getRuntime().runFinalization();
					try{
						Thread.sleep(100);
					}catch(InterruptedException ee){}
				}
				else
					break;
			}
		}
		super.destroy( remove );
	}

    /**
     * Closes this EventManager and causes the removal of all memory references.  Use this call when it is also safe to delete the files associated with this event manager.
     */
	public synchronized void close()
	{
		// Only acts while active. The memory user is removed and every holder is cleared before
		// the page manager is closed.
		if (isActive)
		{
			super.close();
			fMemoryManager.getInstance().delMemoryUser(this);
			inmem.removeAllElements();
			try {
				myManager.close();
			} catch (Exception e) {
				fConstants.logger.error( e );
			}
			resetMemoryUsage();
		}
	}	
	
	/**
	 * Updates the underlying memory store with the last stored event id
	 * @throws IOException 
	 */
	public synchronized void updateEventId() throws IOException
	{
		long key = getLastKey();	
		// The header is written only when the key has advanced, so repeated maintenance calls with
		// no new events leave the page untouched.
		if (key > myLastStoredKey)
		{
			myHeader.seek(0);
			myHeader.putLongVolatile(key);
			myLastStoredKey = key;
		}
	}

	/**
	 * Public method for cleanup
	 * @param softLimit unused
	 */
	public synchronized int releaseStoreSpace(boolean softLimit)
	{
		// The order is capacity, then TTL, then memory. The last step only drops the in-memory
		// copy of persistent events, which can be reloaded from their page. Non-persistent events
		// have no page, so they are kept.
		long capacity = getCapacity();
		// first check capacity
		if (capacity > 0)
			checkCapacity( capacity );
		// then check ttl
		if (getTTL() > 0)
			checkTTL( getTTL() );
		// then check memory
		for (int i=0;i<inmem.size();i++)
		{
			fMappedEventHolder holder = (fMappedEventHolder) inmem.elementAt(i);
			if (holder.getEventNoReload() != null)
			{
				if (holder.getEvent().isPersistant())
				{
					holder.setEvent(null);
				}
			}
		}
		// Always reports 0, whatever was released.
		return 0;
	}

    /**
     * Inserts a new event into the event manager
     * @param anEvent the event to insert
     */
	public synchronized boolean putEvent(fBaseEvent anEvent)
	{
		fMappedEventHolder eventHolder = new fMappedEventHolder(anEvent);
		if (anEvent.isPersistant() && eventHolder.myRecord == null)
			return false;
		try {
			inmem.add(eventHolder);
			
			super.add(anEvent);

			// Only a non-persistent event writes its key to the header straight away.
			// myLastStoredKey is updated too, so updateEventId does not write the same value
			// again.
			if (!anEvent.isPersistant())
			{
				myHeader.seek(0);
				myHeader.putLongVolatile(anEvent.getKey());
				myLastStoredKey = anEvent.getKey();
			}
		} catch (Exception e) {
			fConstants.logger.warn(getClass().getSimpleName()+" failed to put event: "+anEvent.getKey(),e);
		}

		if (myCapacity > 0)
		{
			if (inmem.size() > myCapacity)
			{
				checkCapacity(myCapacity);
			}
		}

		myStorageSpace += eventHolder.getSize();
		return true;
	}

	// default to no soft limit required
	public synchronized long maintainCache(long size)
	{
		return -1;
	}

	/**
	 * Checks and deletes the TTL events
	 * @param aTTL the timeout in millis to delete the events
	 */
	public synchronized long checkTTL( long aTTL )
	{
		int myDeleted = 0;

		if (inmem.size()>0 && myEnableAutoPurge)
		{
			fMappedEventHolder EventHolder;
			int currentIndex = 0;
			int minIndex = 0;
			int maxIndex = 0;

			// skip the events that have not yet expired
			long age = fTimer.getTicks();
			// This scan stops at the first holder that has expired. The next loop then counts only
			// the unbroken run of expired holders after it. Holders that expire further along the
			// list wait for a later pass.
			while(currentIndex<inmem.size())
			{
				EventHolder = (fMappedEventHolder)inmem.elementAt(currentIndex);
				if (EventHolder.getTime() + aTTL > age)
				{
					minIndex = currentIndex;
					maxIndex = minIndex;
					currentIndex++;
				}
				else
					break;
			}
			if (currentIndex >= inmem.size())
				return myDeleted; // nothing to do
			minIndex = currentIndex;

			while(currentIndex<inmem.size())
			{
				EventHolder = (fMappedEventHolder)inmem.elementAt(currentIndex);
				if (EventHolder.getTime() + aTTL < age)
				{
					myDeleted++;
					maxIndex = currentIndex;
					currentIndex++;
				}
				else
					break;
			}
			
			long myStartIndex = ((fMappedEventHolder)inmem.elementAt(minIndex)).KEY;
			long myEndIndex = ((fMappedEventHolder)inmem.elementAt(maxIndex)).KEY;
			
			// Purges with fireEvents false, so a registered dead-event listener only collects the
			// events. The auto-delete listener is then told the key range.
			purgeEvents(myStartIndex, myEndIndex, false);

			if (autoDelListener != null)
			{
				autoDelListener.eventsDeletedByManagementTask(myStartIndex, myEndIndex);
			}
		}
		return myDeleted;
	}

	/**
	 * A method to deal with the capacity of the cached events for the store
	 * @param capacity the number of events to store
	 */
	public synchronized void checkCapacity(long capacity)
	{
		if (inmem.size() > capacity && myEnableAutoPurge)
		{
			// how many events to remove?
			Object[] block = inmem.removeBlock(0, (int)((inmem.size()-capacity)-1));
			int size = 0;

			if (block != null)
			{
				long myStartIndex = ((fMappedEventHolder)block[0]).getKey();
				long myEndIndex = ((fMappedEventHolder)block[block.length-1]).getKey();

				// removed all excess events, now detcet how big they all were to be
				for(int i=0;i<block.length;i++)
				{
					fMappedEventHolder holder = (fMappedEventHolder)block[i];
					if (holder != null)
					{
						size += (int)holder.getSize();

						// Holders are released one by one so that each page is deallocated. The
						// listener is then told about the whole key range once.
						if( hasDeleteInterest() )
							del( holder.getEvent(), false );
						clearKey( holder.KEY );
						holder.release(); //remove memory page refs
					}
					block[i] = null;
				}
				if (autoDelListener != null)
				{
					autoDelListener.eventsDeletedByManagementTask(myStartIndex, myEndIndex);
				}
			}
			myStorageSpace-= size;
		}
		
		try {
			updateEventId();
		} catch (IOException e) {
			checkIOException(e);
		}
	}

    /**
     * Deletes the events from the store between the start and end id ranges inclusive.
     * @param startEid the start of the range in sequential order
     * @param endEid the end of the range in sequential order
     */
	public synchronized int purgeEvents(long startEid, long endEid)
	{
		// this method is used beyond the maintenance process,
		// that should fire events to possible listeners
		// so if a deep delete listener is active these need firing
		return purgeEvents(startEid, endEid, true);
	}

	/**
	 * Deletes the events from the store between the start and end id
	 * @param startEid the start ID to delete from 
	 * @param endEid the end ID to delete to
	 * @param fireEvents indicates if the managed listener should fire the events
	 * @return the number of events deleted
	 */
	public synchronized int purgeEvents(long startEid, long endEid, boolean fireEvents)
	{
		int myDeleted = 0;

		// The requested range is clamped to the keys actually stored. An empty intersection
		// returns 0.
		long myMaxKey = getLastStoredKey();
		long myMinKey = getFirstStoredKey();

		if (startEid > myMinKey)
			 myMinKey = startEid;
		if (endEid < myMaxKey)
			 myMaxKey = endEid;

		// quick exit if in valid range
		if (myMaxKey < myMinKey)
			return myDeleted;

		// find initial value
		long myLocation;
		
		fMappedEventHolder event = null;
		int loopCount = 0;
		// Finds the first held key at or after myMinKey, either by exact lookup or by the next
		// nearest location. After 100 tries it logs the state and gives up, so a key that cannot
		// be found cannot spin forever.
		while(event==null && myMinKey<=myMaxKey && isActive)
		{
			if (loopCount++ > 100)
			{
				fConstants.logger.error("PurgeEvents : Problem locating event to purge, still in loop, details follow....");
				fConstants.logger.error("PurgeEvents : min["+myMinKey+"] max["+myMaxKey+"] startKey["+startEid+"] endKey["+endEid+"] getMax["+getLastStoredKey()+"] getMin["+getFirstStoredKey()+"] isNull[True] isActive["+isActive+"]");
				return myDeleted;
			}
			
			event = (fMappedEventHolder) inmem.get(myMinKey);
			if (event == null)
			{
				try {
					myLocation = inmem.findNextNearest(myMinKey);
					if ((myLocation > 0) && (myLocation < inmem.size()))
						event = ((fMappedEventHolder)inmem.elementAt((int) myLocation));
				} catch (Exception e) {
					// ignored, the next key is tried instead
				}

				if (event != null)
				{
					myMinKey = event.getKey();
				}
				else
				{
					myMinKey++;
				}
			}
		}//while
		
		if (event != null)
		{
			myLocation = inmem.findLocation(myMinKey);
			long firstLocation = myLocation;
			
			// Deletes while walking forward by index. The run is removed in one removeBlock after
			// the loop, so indices stay stable during the walk. Running past the end throws, and
			// that ends the loop.
			for (;((myMinKey<=myMaxKey) && (inmem.size() >= myLocation));)
			{
				if (event != null)
				{
					if( hasDeleteInterest() )
						del( event.getEvent(), fireEvents );
					clearKey(event.getKey());
					myStorageSpace -= event.getSize();
					myDeleted++;
					event.release(); //free up memory resource
				}

				try
				{
					event = ((fMappedEventHolder)inmem.elementAt((int) ++myLocation));
					if (event != null)
					{
						myMinKey = event.KEY;
					}
				}
				catch(Exception e)
				{
					myMinKey = myMaxKey+1;
				}
			}//for
			inmem.removeBlock((int) firstLocation, (int) (myLocation-1));
		}

		try {
			updateEventId();
		} catch (IOException e) {
			checkIOException(e);
		}
		
		return myDeleted;
	}

    /**
     * Deletes the events from the store between the start and end id ranges inclusive, and matching the selector.
     * @param startEid the start of the range in sequential order
     * @param endEid the end of the range in sequential order
     * @param ef the selector to match events on before deleting
     */
	public synchronized int purgeEvents(long startEid, long endEid, fFilter ef)
	{
		int myDeleted = 0;

		long myMaxKey = getLastStoredKey();
		long myMinKey = getFirstStoredKey();

		if (startEid > myMinKey)
			 myMinKey = startEid;
		if (endEid < myMaxKey)
			 myMaxKey = endEid;

		// quick exit if in valid range
		if (myMaxKey < myMinKey) 
			return 0;

		// find initial value
		long myLocation;
		
		fMappedEventHolder event = null;
		while(event==null && myMinKey<=myMaxKey && isActive)
		{
			event = (fMappedEventHolder) inmem.get(myMinKey);
			if (event == null)
			{
				try {
					myLocation = inmem.findNextNearest(myMinKey);
					if ((myLocation > 0) && (myLocation < inmem.size()))
						event = ((fMappedEventHolder)inmem.elementAt((int) myLocation));
				} catch (Exception e) {
					// ignored, the next key is tried instead
				}

				if (event != null)
				{
					myMinKey = event.getKey();
				}
				else
				{
					myMinKey++;
				}
			}
		}//while
		
		if (event != null)
		{
			myLocation = inmem.findLocation(myMinKey);
			int i = (int) myLocation;
			
			// Walks holders from the first key in range. Only those the filter matches are
			// deleted, and each one is removed individually.
			for (;((myMinKey<=myMaxKey) && (inmem.size() >= i));)
			{
				if (ef.isMatch(event.getEvent()))
				{
					if( (myIndexManager != null && myIndexManager.hasInterest()) || myDeadEventListener != null )
					{
						del( event.getEvent() );
					}
					try
					{
						// removeAt shifts later holders down, so i is only advanced when the
						// holder does not match.
						inmem.removeAt(i);
						clearKey(event.getKey());
						event.release(); //free up memory
						myDeleted++;
						myStorageSpace -= event.getSize();
					}
					catch(Exception e)
					{
						myMinKey = myMaxKey+1;
					}
				}
				else
				{
					i++;
				}

				if( i < inmem.size() )
					event = (fMappedEventHolder)inmem.elementAt( i );
				else
				{
					event = null;
					myMinKey = myMaxKey+1;
				}
				if (event != null)
					myMinKey = event.KEY;
				
			}//for
		}

		try {
			updateEventId();
		} catch (IOException e) {
			checkIOException(e);
		}
 
		return myDeleted;
	}
	

	protected boolean del( fBaseEvent event, boolean bFire )
	{
		// When events are not fired and a dead-event listener exists, deleted events are queued in
		// myDeadEventList instead of being delivered now.
		if( bFire || myDeadEventListener == null )
			return super.del( event, bFire );
		
    	myDeadEventList.add( event );
    	return true;
	}	 
	
	/**
	 * Returns the eid of the record before the key in question
	 * @param aKey the key in question
	 * @return the key before the key it or -1 if no events
	 */
	public long getPreviousKey(long aKey)
	{
		// If the key is at the first location, the index becomes -1 and the method returns -1.
		int i = (inmem.findLocation(aKey)-1);
		if( i > -1)
		{
			return ((fMappedEventHolder)inmem.elementAt( i )).KEY;
		}
		return -1;
	
	}

	/**
	 * Returns the event from the store
	 * @param aKey the eid of the event required
	 * @return the event
	 */
	public synchronized fBaseEvent getEvent(long aKey)
	{
		fMappedEventHolder eventHolder = (fMappedEventHolder)inmem.get(aKey);
		if (eventHolder == null) 
		{
			return null;
		}
		else
		{
			// Expired events are purged when they are read. The auto-delete listener gets a
			// single-key range and the caller gets null.
			if (myTTL > 0 && eventHolder.getTime()+myTTL < fTimer.getTicks() && myEnableAutoPurge)
			{
				purgeEvents(aKey);
				
				// let the deadEvent store fire any dead event listeners.
				if (autoDelListener != null)
				{
					autoDelListener.eventsDeletedByManagementTask(aKey, aKey);
				}
				
				return null;
			}
			else
				return (eventHolder.getEvent());
		}
	}

    /**
     * Returns the events from the store 
     * @param fromKey the eid to start from or 0 if from the first eid
     * @param anArray pre allocate array to hold the events for speed
     */
	public synchronized int getEvents(long fromKey, Object[] anArray)
	{
		long myMaxKey = getLastStoredKey();
		long myMinKey = getFirstStoredKey();

		if (fromKey > myMinKey)
			 myMinKey = fromKey;

		// quick exits
		if (fromKey > myMaxKey )	// start to late to make a difference	
			return 0;

		long age = fTimer.getTicks();
		long myLocation;
		long myLoopKey;
		fMappedEventHolder eventHolder = null;
		
		while(eventHolder==null && myMinKey<=myMaxKey && isActive)
		{
			try {
				myLocation = inmem.findNextNearest(myMinKey);
				if (myLocation < inmem.size())
					eventHolder = ((fMappedEventHolder)inmem.elementAt((int) myLocation));
				else
					myMinKey = myMaxKey+1;
			} catch (Exception e) {
				fConstants.logger.log("Failed to getEvents[] "+fromKey);
				fConstants.logger.log(e);
			}

			if (eventHolder == null)
			{
				myMinKey++;
			}
		}//while
		
		int i=0;
		int myLength = anArray.length;
		if (eventHolder != null)
		{
			myLoopKey = inmem.findLocation(eventHolder.KEY);
			for (;myLoopKey<inmem.size() && i<myLength && isActive;)
			{
				// drop expired events when a ttl is used
				if (myTTL !=0 && eventHolder.getTime()+myTTL < age && myEnableAutoPurge)
				{
					// An expired holder is removed in place. myLoopKey is not advanced, because
					// the next holder shifts into this index.
					inmem.removeAt((int)myLoopKey);
					clearKey(eventHolder.KEY);
					myStorageSpace -= eventHolder.getSize();
					eventHolder.release();
				}
				else
				{
					// getEvent can itself purge an expired event and return null. Only non-null
					// results take a slot, so the return value counts filled slots.
					anArray[i] = getEvent(eventHolder.getKey());
					if (anArray[i] != null) i++;	// cant add null objects
					myLoopKey++;
				}

				if (myLoopKey<inmem.size())
				{
					eventHolder = ((fMappedEventHolder)inmem.elementAt((int)myLoopKey));
				}
			}
		}
		return i;
	}

    /**
     * Returns the time the event was stored
     * @param key the eid of the event
     * @return the stored time or 0 if the event is not present
     */
	public long getEventTimeStored(long key) throws fException
	{
		fMappedEventHolder eventHolder = null;
		// Only the lookup is done under the lock. The time is read from the holder after the lock
		// is released.
		synchronized(this)
		{
			eventHolder = (fMappedEventHolder)inmem.get(key);
		}
		if (eventHolder != null)
		{
			return eventHolder.getTime();
		}
		else return 0;
	}

	/**
	 * Simple event lookup
	 * @param aKey to be searched in the store
	 * @return true if present false if not
	 */
	public synchronized boolean containsEvent(long aKey)
	{
		if (inmem.get(aKey)==null)
		{
			return false;
		}
		return true;
	}

	/**
	 * The number of events in the store
	 * @return long the number of events
	 */
	public long size()
	{
		return inmem.size();
	}

	/**
	 * The amount of space used by the memory manager
	 * @return the number of bytes being used
	 */
	public long usedSpace()
	{
		return myStorageSpace;
	}

	/**
	 * The name of the file being used by this manager instance
	 * @return String the name
	 */
	public String getName(){return myFileName;}

	/**
	 * Releases store space by applying the capacity, TTL and memory limits
	 */
	public synchronized void performMaintenance()
	{
		releaseStoreSpace(true);
	}

	/**
	 * Releases store space by applying the capacity, TTL and memory limits
	 */
	public synchronized void performMaintenance(fMaintenanceListener maintenanceListener)
	{
		performMaintenance();
	}
	
	/**
	 * Cannot synchronize the file versions, this is why this method has been extended
	 * and does narrow down to one event manager
	 * @param storeName the name of the store
	 */
	public void performMaintenance(String storeName)
	{
	}

	public void performMaintenance(fEventModifier aModifier)
	{
	}

	/**
	 * This method does narrow down to one event manager
	 * @param storeName the name of the store
	 */
	public void performMaintenance(String storeName, fMaintenanceListener maintenanceListener, fEventModifier aModifier)
	{
		performMaintenance();
	}

	/**
	 * All managers of this class must support some sort of caching.  This is why we think abstractly
	 * of the data being cached
	 * @return boolean yes this is a cache manager
	 */
	public boolean supportCaching()
	{
		return true;
	}

	/**
	 * Replaces the existing event with the exact same key with a replacement event
	 * @param event the replacement event to use
	 * @throws fException if the event doesnt exist
	 */
	public synchronized void updateEvent(fBaseEvent event) throws fException
	{
		try
		{
			int location = inmem.findLocation( event.getKey() );
			fMappedEventHolder holder = (fMappedEventHolder)inmem.elementAt( location );
			if( holder != null )
			{
				// The old page is freed before the replacement is written, so the event does not
				// keep two pages. The stored time is reset to now.
				if(holder.myRecord != null )
					myManager.deallocate( holder.myRecord );
				holder.setEvent( event );
				holder.setTime(fTimer.getTicks());
				holder.update( event );
			}
		}
		catch(Exception ee)
		{
			// Any failure, including a key that is not present, is reported as a missing event.
			throw new fException( "Event not found in store", ee );
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.persist.fEventManager#getPercentFree()
	 */
	public long getPercentFree()
	{
		// Multiplies before dividing so integer division does not drop to 0. For example, 50 free
		// of 200 used gives 25. With nothing used, it reports 100 and avoids dividing by zero.
		if (myManager.used() > 0)
			return (myManager.free()*100)/myManager.used();
		return 100;
	}
	
	/**
	 * Deletes an ID from the store.
	 * @param aKey the ID to delete
	 * @return the number of events deleted, restricted to one
	 */
	public synchronized int purgeEvents(long aKey)
	{
		// The holder is taken out of the index before its event is passed to del or its key is
		// cleared. It returns 1 if a holder was removed and 0 otherwise.
		fMappedEventHolder holder = (fMappedEventHolder) inmem.remove(aKey);
		
		//clear holder event, has to be done early on
		if( holder != null )
		{
			if( (myIndexManager != null && myIndexManager.hasInterest()) || myDeadEventListener != null )
			{
				del( holder.getEvent() );
			}
			clearKey(holder.KEY);
		}				

		int myDeleted = 0;
		
		if( holder != null )
		{
			myStorageSpace -= holder.getSize();
			holder.release(); //remove memory resource
			myDeleted = 1;
		}

		return myDeleted;
	}	
	
	/**
	 * Local class to hold the event
	 */
    private class fMappedEventHolder extends fBaseEventHolder implements fMemoryRemap
    {
    	/**
         * A simple to store the overhead of the holder.
         * This is used in the conjunction with the cache statistics to achieve the
         * maintenance process.
         */
        public static final int SIZE_ESTIMATE = 56;
        /**
         * Each record starts with an int type, a long time and a long key, as written in update,
         * so the event body begins at 4 + 8 + 8 = 20 bytes. Changing that header layout means
         * changing this value with it.
         */
        private static final int sHeaderSize = 20;
        
        /**
         * The KEY for the event in question
         */
        private final long KEY;
       
        /**
         * Type of the underlying event
         */
        private final int EventType; 
        
        /**
         * The FileRecord for the physical event
         */
        private fPage myRecord;
        
        /**
         * The size of the event in memory
         */
        private long mySize;
    	
    	/**
         * Creates a holder for a new event
         * @param anEvent the event to hold
         */
        public fMappedEventHolder(fBaseEvent anEvent)
        {
        	TIME = fTimer.getTicks();
        	EventType = anEvent.getId();
        	KEY = anEvent.getKey();
        	// A persistent event is written to a page straight away. A non-persistent one is kept
        	// only in memory, with no page.
        	if (anEvent.isPersistant())
        		update(anEvent);
        	else
        	{
        		this.anEvent = anEvent;
        		myRecord = null;
        		incrementMemoryUsage(anEvent);
        	}
        }
        
        /**
         * Uses the physical record to create an event holder - used at store construction
         * @param aRecord the physical record representing the event
         * @throws IOException if something is wrong with the physical record
         */
        public fMappedEventHolder(fPage aRecord) throws IOException
        {
        	myRecord = aRecord;
    		eis.setRecord(myRecord);
        	// Reads the header in the same order update writes it: type, then time, then key.
        	EventType = eis.readInt();
        	TIME = eis.readLong();
        	KEY = eis.readLong();
        	mySize = myRecord.size();
        	myRecord.setRemapListener(this);
        	// The record may span a chain of pages. The size counts every page in the chain.
        	fPage chain = myRecord.getChain();
        	while (chain != null)
        	{
        		mySize += chain.size();
        		chain = chain.getChain();
        	}
        	
        }
		
		/**
		 * The size of the object
		 * @return long the size
		 */
		public long getSize(){return mySize;}

		/**
		 * The position of the record in the memory store
		 * @return long always 0 for mapped records
		 */
		public long getPos(){return 0;}
		
		
		/* (non-Javadoc)
		 * Callback from the fMemoryPageManager if the record is move to a new offset
		 */
		public void mapMoved(fPage newPage, fPage oldPage)
		{
			// Registered through setRemapListener, so the holder follows its record when the page
			// manager moves it.
			if (myRecord == oldPage)
				myRecord = newPage;
		}
        
        /**
		 * The event stored in the event
		 * @return fEvent local copy if is persistant
		 */
		public fBaseEvent getEvent()
		{
			// A persistent event dropped by releaseStoreSpace is rebuilt lazily from its page. The
			// reload is counted in memory usage again.
			if (anEvent == null)
			{
				anEvent = reloadEvent();
				incrementMemoryUsage(anEvent);
			}
			return anEvent;
		}
		
		// cannot get the eventHolder without triggering the access
		protected fBaseEvent getEventNoReload()
		{
			return anEvent;
		}
        
		/**
		 * Updates the store with a replacement version of the event
		 * @param event to replace contents with
		 */
		public void update(fBaseEvent event)
		{
			if (anEvent != null)
			{
				decrementMemoryUsage(event);
				anEvent = null;
			}
			
			fPage record;
			
			if (event.isPersistant())
			{
				try 
				{
					eos.writeInt(EventType); 	// int
					eos.writeLong(TIME);		// long
					eos.writeLong(KEY);			// long
					event.writeExternal(eos);
					record = eos.getRecord();
					record.flip();
					// The holder registers for remap callbacks so that myRecord follows any
					// relocation of this page.
					record.setRemapListener(this);
				} 
				catch (IOException e) 
				{				
					// On a write failure the holder has no page. The error is logged rather than
					// thrown.
					checkIOException(e);
					fConstants.logger.error(e);
					record = null;
				}

				myRecord = record;			
				if (myRecord != null)
				{
					fPage chain = myRecord.getChain();
					while (chain != null)
					{
						this.mySize += chain.size();
						chain = chain.getChain();
					}
				}
			}
			else
			{
				anEvent = event;
				mySize = anEvent.getSize();
				incrementMemoryUsage(event);
			}
		}

		
		/**
		 * Returns the key of the event
		 * @return long the EID
		 */
		public long getKey() 
		{
			return KEY;
		}

		/**
		 * Reloads the event from the store
		 * @return fEvent the reloaded event
		 */
		private fBaseEvent reloadEvent()
		{
			fBaseEvent anEvent = myFactory.getEvent(EventType);	
			try 
			{
				eis.setRecord(myRecord);
				// Skips the 20-byte header so readExternal starts at the event body; the type,
				// time and key are already held as fields.
				myRecord.seek(sHeaderSize);
				anEvent.readExternal(eis);
			}
			catch (Exception e) 
			{
				fConstants.logger.error(e);
				anEvent = null;
			}
			return anEvent;
		}
		
		/**
		 * Explicitly releases the event from the memory store
		 */
		public void release()
		{
			// The in-memory copy and the page are both released. A deallocation failure is logged,
			// not thrown.
			if (anEvent != null)
			{
				decrementMemoryUsage(anEvent);
				anEvent = null;
			}
			try {
				if (myRecord != null)
					myManager.deallocate(myRecord);
			} catch (IOException e) {
				checkIOException(e);
				fConstants.logger.warn(e);
			}
		}


		/**
		 * The event being wrapped by this record
		 * @param aEvent the event to be wrapped
		 */
		public void setEvent(fBaseEvent aEvent)
		{
			// Adjusts memory accounting when the held event is replaced, so the old event is not
			// counted twice.
			if (anEvent != null)
				decrementMemoryUsage(anEvent);
			super.setEvent(aEvent);
			incrementMemoryUsage(aEvent);
		}
    }
}
