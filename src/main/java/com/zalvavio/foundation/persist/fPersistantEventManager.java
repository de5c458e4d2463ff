/*
 * Keeps events in an append-only file named after the store with a .mem suffix, while an in-memory
 * index (inmem) of holders records each event's key, file offset, record size, store time and,
 * optionally, a cached copy of the event. The file begins with an 8-byte last-key header followed
 * by records made of a 4-byte marker, a millisecond timestamp and the serialized event; deleting
 * an event zeroes its marker in place rather than shrinking the file. At construction init reopens
 * or creates the file and loader replays its records to rebuild the index, resyncing past corrupt
 * regions. Purges and the capacity and TTL checks remove holders from the index and zero their
 * records, and performMaintenance later copies live records into a fresh file to reclaim that
 * space. The write and read paths share myFileOutPtr, myStorageSpace and myFreeSpace, which must
 * follow the real file length and the dead bytes in it.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.event.fPersistentEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Builds on fBufferedEventManager, whose inmem index, memory accounting and del notifications are
 * used throughout; this class adds the on-disk record format and its recovery.
 */
public class fPersistantEventManager extends fBufferedEventManager
{
	/**
	 * Written over a record's marker by removeEvent; restoreEvent reads a zero marker as a deleted
	 * record.
	 */
	private static final byte[] myZero;
	/**
	 * Leading bytes of each live record, written by both writeEvent overloads and searched for by
	 * resync; restoreEvent reads the same four bytes as one int and compares it with 0x45464748,
	 * so the two must change together.
	 */
	private static final byte[] marker;
	/**
	 * When true, loader revives records whose marker was zeroed; only the three-argument name
	 * constructor sets it, and the full constructor fixes it to false.
	 */
	private final boolean restorePurgedEvents;
    /**
     * Number of zeroed records revived during the last reload; reset by init.
     */
    int restoredEvents;
	static 
	{
	    myZero = new byte[] { 0, 0, 0, 0};
		marker = new byte[] { 69, 70, 71, 72};
	}

	/**
	 * Takes every setting from the store attributes and delegates to the full constructor, so
	 * restorePurgedEvents ends up false.
	 */
	public fPersistantEventManager(fStoreAttributes store_info)
	{
	    this(	store_info.getFileName(),
				store_info.getEventFactory(), 
				store_info.getInitialID(),
				store_info.getIndexManagement(),
				store_info.getTtl(),
				store_info.getCapacity(),
	            store_info.isSyncWrites(),
	            store_info.isAllowCaching(),
	            store_info.isCacheOnReload());
	}
	
	public fPersistantEventManager(String filename, fBaseEventFactory factory)
	{
	    this(filename, factory, false);
	}
	
	/**
	 * restorePurgedEvents must be set before init because init calls loader, which reads it; the
	 * mapped buffer is built last because it needs the myFileIn that init opens.
	 */
	public fPersistantEventManager(String filename, fBaseEventFactory factory, boolean restorePurgedEvents)
	{
	    super(	1,
	            factory,
				filename,
				fPersistentConstants.getAllowCaching(),
				false,
				null);
		this.restorePurgedEvents = restorePurgedEvents;
	    init();
	    myMappedBuffer = new fMemoryMappedBuffer(myFileName,myFileIn);
	}
	
	public fPersistantEventManager(String filename, fBaseEventFactory factory, long key)
	{
		this(filename, factory, key, null, 0, 0, false);
	}
	
	public fPersistantEventManager(String filename, fBaseEventFactory factory, 
	        long key, fIndexManagement indexManager, long ttl, long capacity)
	{
	    this(filename, factory, key, indexManager, ttl, capacity, false);
	}
	public fPersistantEventManager(String filename, fBaseEventFactory factory, 
	        long key, fIndexManagement indexManager, long ttl, long capacity, boolean syncwrites)
	{
	    this(filename, factory, key, indexManager, ttl, capacity, syncwrites, fPersistentConstants.getAllowCaching(), false);
	}

	/**
	 * myTTL, myCapacity, the key and cacheReloadedEvents are assigned before init because loader
	 * reads cacheReloadedEvents and only raises the last key from this starting value; for a new
	 * file init writes getLastKey() as the header, so the key passed here becomes that header.
	 */
	public fPersistantEventManager(String filename, fBaseEventFactory factory, 
            long key, fIndexManagement indexManager, long ttl, long capacity, boolean syncwrites, boolean allowCaching, boolean reloadCache)
    {
        super(	1,
				factory,
				filename,
				allowCaching, syncwrites, indexManager);
        myTTL = ttl;
        myCapacity = capacity;
        restorePurgedEvents = false;
        setLastEIDMemoryOnly(key);
        cacheReloadedEvents = reloadCache;
        init();
        myMappedBuffer = new fMemoryMappedBuffer(myFileName,myFileIn);
    }
    
    /**
     * Opens the .mem file for random-access reads and for appends, reloading it when it already
     * exists, and zeroes the space counters that loader then rebuilds; an open failure is logged
     * as FATAL but not thrown.
     */
    protected void init()
    {
        fMemoryManager.getInstance().addMemoryUser(this);
        restoredEvents = 0;
        // Stays 1 unless the existing file reloads without an exception, and decides below whether
        // a header must be written.
        int newFile = 1;
        File name = new File(myFileName + ".mem");
        myStorageSpace = 0;
        myFreeSpace = 0;
        if (fFile.exists(name)) {
			try {
				myFileIn = fFile.openRandomAccessFile(name, "rw");
				myBufferedInput = new BufferedRandomAccessFileReader(myFileIn, fPersistentConstants.getBufferSize());
				myInputStream = fStreamFactory.createInputStream(myBufferedInput, myFactory, false);
				myInputStream.setMaxBufferSize(-1);
				loader();
				log(fLogLevel.INFO,"File free space ratio = " + getPercentFree() + "%");
				newFile = 0;
			} catch (Exception ie) {
				log(fLogLevel.FATAL,ie);
			}
		} else {
			try {
				makeDirectories(name);
				myFileIn = fFile.openRandomAccessFile(name, "rw");
				myBufferedInput = new BufferedRandomAccessFileReader(myFileIn, fPersistentConstants.getBufferSize());
				myInputStream = fStreamFactory.createInputStream(myBufferedInput, myFactory, false);
				myInputStream.setMaxBufferSize(-1);
			} catch (Exception ie) {
                log(fLogLevel.FATAL, ie);
            }
		}

		try {
			// Opened in append mode, so writes land after the existing data and myFileOutPtr must
			// start at the current file length.
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut, fPersistentConstants.getBufferSize()), myFactory, false);
			if(newFile == 1)
			{
			    // A brand-new file gets the last key as an 8-byte header, which loader reads back
			    // with readLong before any record.
			    myOutputStream.writeLong(getLastKey());
			    myOutputStream.flush();
			    myFileOutPtr = 8; //long
			}
			else
			{
				// Uses the length after loader has run, so a reopened file keeps appending at its
				// real end.
				myFileOutPtr = name.length();
			}
		} catch (Exception ie) {
		    // Without an output stream the manager cannot store events, so it is taken off the
		    // memory manager's list.
		    fMemoryManager.getInstance().delMemoryUser(this);
		    log(fLogLevel.FATAL,"Unable to open data file for write.. ");
		}
    }
    
    /**
     * Reopens the read and append handles after performMaintenance has replaced the file; the
     * whole file counts as used and none as free, because the compacted copy holds only live
     * records.
     */
    private void reInit()
    {
        String filename = myFileName + ".mem";
		File name = new File(filename);
		try {
			myFileIn = fFile.openRandomAccessFile(name, "rw");
			myBufferedInput = new BufferedRandomAccessFileReader(myFileIn, fPersistentConstants.getBufferSize());
			myInputStream = fStreamFactory.createInputStream(myBufferedInput, myFactory, false);
			myInputStream.setMaxBufferSize(-1);
			myStorageSpace = myFileIn.length();
			myFreeSpace = 0;
			log(fLogLevel.INFO,"File free space ratio = " + getPercentFree() + "%");
		} catch (Exception ie) {
			log(fLogLevel.FATAL,ie);
		}

		try {
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut, fPersistentConstants.getBufferSize()), myFactory, false);
			myFileOutPtr = name.length();
		} catch (Exception ie) {
		    log(fLogLevel.FATAL,ie);
		}
		// The old mapped buffer was closed by performMaintenance, so a new one is built on the
		// fresh handle before IOClosed is cleared.
		myMappedBuffer = new fMemoryMappedBuffer(myFileName,myFileIn);
		IOClosed = false;
    }
    
    /**
     * Closes first so the file handles are released before the delete attempt; a failed delete is
     * only logged and super.destroy still runs.
     */
    public synchronized void destroy(boolean delete)
    {
        close();
        if (delete)
        {
            File toDelete = new File(myFileName + ".mem");
            if(toDelete.exists())
            {
                if (toDelete.delete())
                {
                    log(fLogLevel.LOG, "File " + myFileName + ".mem has been deleted");
                } else {
                    log(fLogLevel.LOG, "File " + myFileName + ".mem has failed to be deleted");
                }
            }
        }
        super.destroy(delete);
    }
    
    
    /**
     * Closes the mapped buffer and file handles, drops every cached event held by the index,
     * resets the memory accounting and empties the index; the file itself is kept, so a new
     * manager with the same name reloads it.
     */
    synchronized public void close()
	{
        super.close();
        if(myMappedBuffer!=null)
        {
            myMappedBuffer.close();
        }
        closeAllIO();
        for (int i = 0; i < inmem.size(); i++)
        {
            fPersistentEventHolder hold = (fPersistentEventHolder) inmem.elementAt(i);
            hold.setEvent(null);
        }
        resetMemoryUsage();
		inmem.removeAllElements();
		fMemoryManager.getInstance().delMemoryUser(this);
	}
	
    protected long eventHolderSizeEstimate()
    {
        return 56;
    }

    public boolean supportSyncOps()
    {
        return true;
    }
    
	/**
	 * Checks only the in-memory index, so an event past its TTL still counts until something
	 * purges it.
	 */
	public synchronized boolean containsEvent(long psID)
	{
		return (inmem.get(psID) != null);
	}

	/**
	 * Delegates with synchronous delete notifications.
	 */
	public synchronized int purgeEvents(long fromKey, long toKey)
	{
        return purgeEvents(fromKey, toKey, true);
	}
    /**
     * Clamps the requested range to the stored keys, finds the first holder at or after its start,
     * removes consecutive holders from that index position while their keys stay in range, then
     * drops them from inmem as one block and returns the count. Example with stored keys 10, 20,
     * 30, 40 and a request for 20 to 30: the start holder is key 20 at location 1, keys 20 and 30
     * are removed, the walk stops at key 40, and removeBlock(1, 2) runs.
     */
    public synchronized int purgeEvents(long fromKey, long toKey, boolean isSynchronous)
    {
        long firstStored = getFirstStoredKey();
        long lastStored = getLastStoredKey();
        if (fromKey > firstStored)
        {
            firstStored = fromKey;
        }
        if (toKey < lastStored)
        {
            lastStored = toKey;
        }
        // An empty overlap, such as fromKey above the last stored key, purges nothing.
        if (lastStored < firstStored)
        {
            return 0;
        }
        fPersistentEventHolder event = null;
        // Steps forward one key at a time, helped by findNextNearest, until a stored holder turns
        // up or the range runs out; isActive lets a shutdown end the search.
        while (event == null && firstStored <= lastStored && isActive)
        {
            event = (fPersistentEventHolder) inmem.get(firstStored);
            if (event == null)
            {
                try
                {
                    int nearLocation = inmem.findNextNearest(firstStored);
                    if (nearLocation > 0 && nearLocation < inmem.size())
                    {
                        event = (fPersistentEventHolder) inmem.elementAt(nearLocation);
                    }
                } catch (Exception e)
                {
                    fConstants.logger.warn(e);
                }
                if (event != null)
                {
                    firstStored = event.getKey();
                } else
                {
                    ++firstStored;
                }
            }
        }

        int returnVal = 0;
        if (event != null)
        {
            int firstLocation = inmem.findLocation(event.getKey());
            int currentLocation = firstLocation;
            // Shortcut for a full purge of an oversized file: when the range covers every stored
            // key and there is no index manager, or it has no interest, or a dead-event listener
            // exists, the store is reset and all keys cleared instead of zeroing each record.
            if(myFileOutPtr > fPersistentConstants.sMaxFileSize &&
                firstStored == getFirstStoredKey() &&
                lastStored == getLastStoredKey()&&
                   (myIndexManager==null ||
                    !myIndexManager.hasInterest() ||
                    myDeadEventListener!=null))
            {
                returnVal = inmem.size();
                reset();
                clearAllKeys();
                return returnVal;
            }
            // Each pass zeroes the current record and loads the next holder; stepping past the end
            // of inmem throws from elementAt, and the catch pushes firstStored beyond lastStored
            // to end the loop.
            while (firstStored <= lastStored && inmem.size() >= currentLocation && isActive)
            {
                
                // The event is loaded for the delete notification while its record is still live
                // and before removeEvent drops its cached copy.
                if (hasDeleteInterest())
                {
                    fBaseEvent baseEvent = getEvent(event);
                    del(baseEvent,isSynchronous);
                }
                try
                {
                    if(event!=null)
                    {
                        removeEvent(event);
                    }
                    returnVal++;
                    currentLocation++;
                    event = (fPersistentEventHolder) inmem.elementAt(currentLocation);
                    if (event != null)
                    {
                        firstStored = event.getKey();
                    }
                } catch (Exception e)
                {
                    firstStored = lastStored + 1;
                }
            }
            if (isActive)
            {
                // After the walk currentLocation is one past the last removed holder, so it is
                // stepped back to give removeBlock an inclusive end.
                currentLocation--;
                inmem.removeBlock(firstLocation, currentLocation);
            }
        }
        return returnVal;
    }

    /**
     * Works like the range purge but removes only holders whose event passes filter, leaving the
     * rest in place; a null filter matches every event that loads, and holders whose event cannot
     * be loaded are kept.
     */
    public synchronized int purgeEvents(long fromKey, long toKey, fFilter filter)
    {
        long firstStored = getFirstStoredKey();
        long lastStored = getLastStoredKey();
        if (fromKey > firstStored)
        {
            firstStored = fromKey;
        }
        if (toKey < lastStored)
        {
            lastStored = toKey;
        }
        if (lastStored < firstStored)
        {
            return 0;
        }
        int returnVal = 0;
        fPersistentEventHolder event = null;
        while (event == null && firstStored <= lastStored && isActive)
        {
            event = (fPersistentEventHolder) inmem.get(firstStored);
            if (event == null)
            {
                try
                {
                    int nearLocation = inmem.findNextNearest(firstStored);
                    if (nearLocation > 0 && nearLocation < inmem.size())
                    {
                        event = (fPersistentEventHolder) inmem.elementAt(nearLocation);
                    }
                } catch (Exception e)
                {
                    fConstants.logger.warn(e);
                }
                if (event != null)
                {
                    firstStored = event.getKey();
                } else
                {
                    ++firstStored;
                }
            }
        }

        if (event != null)
        {
            int currentLocation = inmem.findLocation(event.getKey());
             while (firstStored <= lastStored && inmem.size() >= currentLocation && isActive)
            {
                fBaseEvent baseEvent = getEvent(event);
                boolean isMatch=false;
                if(baseEvent!=null)
                {
                    if (filter!=null && !filter.isMatch(baseEvent))
                    {
                        isMatch=false;
                    } 
                    else
                    {
                        isMatch=true;
                    }
                }
                if (isMatch)
                {
                    
                    // Delete notifications here use the one-argument del and fire only when a
                    // dead-event listener or an interested index manager exists.
                    if (myDeadEventListener!=null ||
                             (myIndexManager!=null && myIndexManager.hasInterest()))
                    {
                        baseEvent = getEvent(event);
                        del(baseEvent);
                    }
                            
                    try
                    {
                        removeEvent(event);
                        // Removing at currentLocation shifts the next holder into the same slot,
                        // so the position only advances on a non-match. Example: holders 5, 6, 7
                        // with only 6 matching: at location 1 key 6 is removed, key 7 moves to
                        // location 1 and is tested next.
                        inmem.removeAt(currentLocation);
                        returnVal++;
                    } catch (Exception e)
                    {
                        firstStored = lastStored + 1;
                    }
                }
                else
                {
                    currentLocation++;
                }
                // Reaching the end of inmem ends the walk by moving firstStored past lastStored.
                if (currentLocation < inmem.size())
                {
                    event = (fPersistentEventHolder) inmem.elementAt(currentLocation);
                    if (event != null)
                    {
                        firstStored = event.getKey();
                    }
                }
                else
                {
                    firstStored = lastStored + 1;
                }
            }
        }
        return returnVal;
    }


	/**
	 * Despite the parameter name, purges only the holder whose key equals toKey, returning 1 if it
	 * existed and 0 otherwise.
	 */
	public synchronized int purgeEvents(long toKey)
	{
		fPersistentEventHolder event = (fPersistentEventHolder) inmem.remove(toKey);
        // Listeners hear of the deletion before the record is zeroed, while the event can still be
        // loaded.
        if (myDeadEventListener != null 
                || (myIndexManager!=null && myIndexManager.hasInterest()))
        {
            if (event != null)
            {
                fBaseEvent baseEvent = getEvent(event);
                if (baseEvent != null)
                {
                    del(baseEvent);
                }
            }
        }
        if(event!=null)
        {
            removeEvent(event);
            return 1;
        }
        else
        {
            return 0;
        }
	}

	/**
	 * When auto-purge is on, drops the oldest holders so that capacity remain. With 105 holders
	 * and capacity 100 the call is removeBlock(0, 4), the inclusive-end form purgeEvents also
	 * uses; each removed holder is then zeroed on disk and autoDelListener receives the first and
	 * last key handled.
	 */
	public synchronized void checkCapacity(long capacity)
	{
		if (inmem.size() > capacity && myEnableAutoPurge)
		{
			Object[] block = inmem.removeBlock(0, (int) (inmem.size() - capacity - 1));
			if (block != null)
			{
			    long firstKey = ((fPersistentEventHolder) block[0]).getKey();
			    long lastKey = ((fPersistentEventHolder) block[block.length - 1]).getKey();
			    for (int i = 0; i < block.length; i++)
				{
				    fPersistentEventHolder toRemove = (fPersistentEventHolder) block[i];
                    if(hasDeleteInterest())
                    {
                        fBaseEvent event = getEvent(toRemove);
                        del(event,false);
                    }
				    removeEvent(toRemove);
				    block[i] = null;
                    // If the manager shuts down part-way, lastKey is cut back to the last record
                    // actually zeroed so the listener reports only that range.
                    if (!isActive)
                    {
                        lastKey = toRemove.getKey();
                        break;
                    }
				}
			    if(autoDelListener!=null)
			    {
			        autoDelListener.eventsDeletedByManagementTask(firstKey, lastKey);
			    }
			}
			else
			{
			    log(fLogLevel.INFO,"We received a null block from the vector: Size = " +  capacity+" vectorSize = "+inmem.size());
			}
		}
	}

	/**
	 * Purges the first run of consecutive expired holders in index order and returns the purge
	 * count. Example with ttl 100, now 1000 and holder times 950, 880, 870, 990: index 1 is the
	 * first whose time plus ttl is below now, the run extends through index 2, and the keys at
	 * indexes 1 and 2 are purged through purgeEvents with asynchronous notifications.
	 */
	public synchronized long checkTTL(long ttl)
	{
	    long toRet = 0;
		if (inmem.size() > 0 && myEnableAutoPurge)
		{
			int first = 0;
            int last=0;
			long now = fTimer.getTicks();
			for (int i = 0; i < inmem.size(); i++)
			{
				fPersistentEventHolder hold = (fPersistentEventHolder) inmem.elementAt(i);
				if ((hold.getTime() + ttl) < now)
				{
					first = i;
					break;
				}
				// Unexpired events are skipped until the first expired one is found
			}
			// first starts at 0, so when nothing has expired and the first holder's expiry is
			// still ahead of now, the run scan stops at index 0 and last ends at -1, which skips
			// the purge.
			if (first != -1)
			{
			    last=first;
			    while(last < inmem.size())
			    {
                    fPersistentEventHolder hold = (fPersistentEventHolder) inmem.elementAt(last);
                    if((hold.getTime() + ttl) > now)
                    {
                        break;
                    }
                    last++;
			    }
	            last--;
		        if (first <= last)
			    {
				    long firstDeleted = ((fPersistentEventHolder) inmem.elementAt(first)).getKey();
				    long lastDeleted = ((fPersistentEventHolder) inmem.elementAt(last)).getKey();

				    toRet = purgeEvents(firstDeleted,lastDeleted,false);
		            if(autoDelListener!=null)
		            {
		                autoDelListener.eventsDeletedByManagementTask(firstDeleted, lastDeleted);
		            }
			    }
            }
	    }
	    return toRet;
	}

	/**
	 * Returns the store time in fTimer ticks, as set by writeEvent or converted from the file's
	 * milliseconds on reload; an unknown key throws.
	 */
	public synchronized long getEventTimeStored(long key) throws fException
	{
		fPersistentEventHolder hold = (fPersistentEventHolder) inmem.get(key);
		if (hold != null)
		{
			return hold.getTime();
		}
		throw new fException("getEventTimeStored: Event does not exist");
	}
	
	/**
	 * Not synchronized; returns the key at the index position before key, or -1 when that position
	 * is below zero.
	 */
	public long getPreviousKey(long key)
	{
		int loc = inmem.findLocation(key);
		int newLoc = loc - 1;
        if (newLoc > -1)
        {
            fPersistentEventHolder hold = (fPersistentEventHolder) inmem.elementAt(newLoc);
            return hold.getKey();
        }
        return -1;
	}

	/**
	 * Expires on access: a holder past myTTL is purged, reported to autoDelListener as a one-key
	 * range, and null is returned as if it were absent. A cached event has its cache time
	 * refreshed so maintainCache keeps it longer; otherwise it is loaded through getEvent(hold).
	 */
	public synchronized fBaseEvent getEvent(long psID)
	{
		fPersistentEventHolder hold = (fPersistentEventHolder) inmem.get(psID);
		if (hold != null)
		{
            if(myTTL > 0 && hold.getTime()+myTTL < fTimer.getTicks() && myEnableAutoPurge)
            {
                purgeEvents(psID);
                if(autoDelListener!=null)
                {
                    autoDelListener.eventsDeletedByManagementTask(psID, psID);
                }
                return null;
            }

			if (hold.getEvent() != null)
			{
	            hold.setCacheTime(fTimer.getTicks());
				return hold.getEvent();
			} else {
			    return getEvent(hold);
			}
		} else {
			return null;
		}
	}

	/**
	 * Fills events with consecutive stored events, starting at the holder findNextNearest gives
	 * for psID, and stops when the array is full, inmem ends, or the summed record sizes pass 10
	 * MB (10,485,760 bytes). Returns how many slots were filled; holders past their TTL are
	 * skipped, and events that fail to load are logged and skipped.
	 */
	public synchronized int getEvents(long psID, Object[] events)
	{
	    long firstStored = getFirstStoredKey();
        long lastStored = getLastStoredKey();
        if (psID > firstStored)
        {
            firstStored = psID;
        }
        // A psID beyond the last stored key, or an empty index, returns 0 without touching the
        // array.
        if (psID > lastStored || inmem.size() == 0)
        {
            return 0;
        }
		fPersistentEventHolder event = null;
        while (event == null && firstStored <= lastStored && isActive)
        {
            try
            {
                int nearLocation = inmem.findNextNearest(firstStored);
                event = (fPersistentEventHolder) inmem.elementAt(nearLocation);
            } catch (Exception e)
            {
                fConstants.logger.warn(e);
            }
            if(event== null)
            {
                ++firstStored;
            }
        }
        int returnVal=0;
        int maxReturn = events.length;
        int currSize = 0;
        if (event != null)
        {
            int currentLocation = inmem.findLocation(event.getKey());
            while(currentLocation < inmem.size() && returnVal < maxReturn && isActive)
            {
                if (myTTL > 0)
                {
                    if (event.getTime() + myTTL < fTimer.getTicks() && myEnableAutoPurge)
                    {
                        
                        hasCachedEvents = true;
                    } else {
                        fBaseEvent baseEvent = getEvent(event);
                        if (baseEvent != null)
                        {
                            events[returnVal] = baseEvent;
                            currSize+=event.getSize();
                            returnVal++;
                            // The size check runs after the event is stored, so the event that
                            // crosses the limit is still returned.
                            if(currSize > 1024*1024*10)
                            {
                                return returnVal;
                            }
                        } else {
                            log(fLogLevel.FATAL,"Event unable to be loaded from store for EID:"+event.getKey());
                        }
                    }
                } else {
                    fBaseEvent baseEvent = getEvent(event);
                    if (baseEvent != null)
                    {
                        events[returnVal] = baseEvent;
                        returnVal++;
                        currSize+=event.getSize();
                        if(currSize > 1024*1024*10)
                        {
                            return returnVal;
                        }
                    } else {
                        log(fLogLevel.FATAL,"Event unable to be loaded from store for EID:"+event.getKey());
                    }
                }
                currentLocation++;
                // After the last holder, event keeps its old value and the loop condition ends the
                // walk.
                if (currentLocation < inmem.size())
                {
                    event = (fPersistentEventHolder) inmem.elementAt(currentLocation);
                }
            }
        }
        return returnVal;
	}

	public boolean supportCaching()
	{
		return true;
	}

	/**
	 * Drops cached events whose cache time plus ttl is before now and returns the ticks until the
	 * earliest remaining one expires, or -1 when none stay cached. Example with ttl 500, now 1000
	 * and cache times 400 and 700: the first is dropped (900 < 1000), the second stays, and the
	 * result is 700 + 500 - 1000 = 200 if the clock has not moved.
	 */
	public synchronized long maintainCache(long ttl)
	{
		long timeForNext = -1;
		if (hasCachedEvents)
		{
			// Cleared first and set again whenever a cached event survives, so an empty cache
			// skips the next scan.
			hasCachedEvents = false;
			long now = fTimer.getTicks();
			for (int i = 0; i < inmem.size(); i++)
			{
				fPersistentEventHolder	hold = (fPersistentEventHolder) inmem.elementAt(i);
				if (hold.getEvent() != null)
				{
					long diff = hold.getCacheTime() + ttl;
					if (diff < now)
					{
                        clearCacheEvent(hold);
					} else {
						hasCachedEvents = true;
						if (timeForNext > hold.getCacheTime() || timeForNext == -1)
						{
							timeForNext = hold.getCacheTime();
						}
					}
				}
			}
		}
		if(timeForNext !=-1)
		{
		    timeForNext = timeForNext + ttl - fTimer.getTicks();
		}
		return timeForNext;
	}

	/**
	 * Appends the record before indexing it; if indexing fails after the write, the record is
	 * zeroed so a reload treats it as deleted. Failures return false instead of throwing.
	 */
	public synchronized boolean putEvent(fBaseEvent event)
	{
	    fPersistentEventHolder newHold = null;
		try
		{
		    newHold = writeEvent(event);
			inmem.add(newHold);
			super.add(event);
			return true;
		} catch (Exception ie) {
		    if(newHold!=null)
		    {
		        removeEvent(newHold);
		    }
			fConstants.logger.error("ID: "+event.getKey()+", "+ie.getMessage());
			fConstants.logger.trace(ie);
			return false;
		}
	}
	
    /**
     * Compacts the store. Live events are copied into a "_new" file, both handles are closed, the
     * old .mem is deleted, and the new file is renamed into place. reInit then reopens everything,
     * on the "_new" file itself if the rename failed.
     * Caching is switched off during the copy so that copied events are not pinned in memory. Each
     * holder's event is cleared after it is written.
     */
    public void performMaintenance(String newName, fMaintenanceListener listener, fEventModifier modifier)
    {
        super.performMaintenance(newName, listener, modifier);
        long events = 0;
        if (fConstants.logger.isDebugEnabled())
        {
            log(fLogLevel.DEBUG,"Starting to perform maintenance");
        }
        String baseName = myFileName;
        if (newName != null)
        {
            baseName = newName;
        }
        // A failed delete of the leftover temporary is only logged.
        File oldFile = new File(baseName + "_new" );
        if (fFile.exists(oldFile))
        {
            if (!oldFile.delete())
            {
                fConstants.logger.info("Persistent> Unable to delete previous temporary file : " + oldFile.getName());
            }
        }
        // The temporary store starts with this store's last key, which its init writes as the
        // header.
        fPersistantEventManager newstore = new fPersistantEventManager(baseName + "_new", myFactory, getLastKey());
        try
        {
            // Caching is turned off on both managers during the copy and restored on this one
            // afterwards; the temporary store is closed at the end, so its setting does not matter
            // later.
            boolean isCaching = allowCaching;
            allowCaching = false;
            newstore.allowCaching = false;
            // Wall-clock time at which listener next gets a progress call; moved two seconds ahead
            // after each call.
            long now = System.currentTimeMillis() + 2000;
            for (int i = 0; i < inmem.size(); i++)
            {
                fPersistentEventHolder	hold = (fPersistentEventHolder) inmem.elementAt(i);
                fBaseEvent event = getEvent(hold);
                boolean copied = false;
                if (event != null)
                {
                    try
                    {
                        if (modifier != null)
                        {
                            event = modifier.modify(event);
                        }
                        // The possibly modified event is put back on the holder because
                        // writeEvent(hold) serializes the holder's event, keeps its store time and
                        // moves its position into the new file.
                        hold.setEvent(event);
                        newstore.writeEvent(hold);
                        copied = true;
                        events++;
                    } catch (Exception se)
                    {
                        fConstants.logger.warn(se);
                    }
                }
                // Cleared whether or not the copy worked, so compaction does not leave events
                // pinned in memory.
                hold.setEvent(null);
                if (!copied)
                {
                    removeEvent(hold);
                    // A holder that could not be copied is zeroed and dropped; i is stepped back
                    // so the holder that shifts into slot i is not skipped.
                    inmem.removeAt(i--);
                }
                if (listener != null && now < System.currentTimeMillis())
                {
                    listener.status(this, i);
                    now = System.currentTimeMillis()+2000;
                }
            }

            allowCaching = isCaching;
            try
            {
                // writeEvent(hold) does not flush, so the copied records are flushed once here,
                // before the temporary store is closed.
                newstore.myOutputStream.flush();
            } catch (IOException e)
            {
                checkIOException(e);
                log(fLogLevel.FATAL,e);
            }
        } finally
        {
            newstore.close();
        }
        if(myMappedBuffer!=null)
        {
            myMappedBuffer.close();
        }
        // The old handles must be closed before the old file can be deleted and the new one
        // renamed over it.
        try
        {
            if (myFileIn != null)
            {
                myFileIn.close();
            }
            if (myFileOut != null)
            {
                myFileOut.close();
            }
        } catch (Exception ex)
        {
            log(fLogLevel.ERROR,ex);
        }
        myFileIn = null;
        myFileOut = null;
        myInputStream=null;
        myOutputStream=null;
        String newFilename = baseName + "_new"+".mem";
        File newfile = new File(newFilename);
        File file = new File(myFileName + ".mem");
        if (fFile.exists(file))
        {
            if (!file.delete())
            {
                log(fLogLevel.DEBUG, "File " + file.toString() + " exists but unable to delete");
            }
        }

        // On success the compacted file takes the .mem name under baseName; the holders already
        // carry offsets into it.
        if (!fFile.rename(newfile, new File(baseName+".mem")))
        {
            log(fLogLevel.ERROR,"Unable to rename the new file");
            // The holders already point into the new file, so the store goes on with it.
            baseName = baseName + "_new";
        }
         
        // Memory accounting is reset because every cached event was cleared during the copy;
        // reInit then reopens handles on myFileName, which now names the compacted file.
        resetMemoryUsage();
        myFileName = baseName;
        reInit();
        log(fLogLevel.DEBUG, "Finished performing maintenance for persistent store, Moved Events = " + events);
    }
	
    /**
     * Rewrites an event by zeroing its old record, appending a new one and copying the new
     * position, size, time and cached event into the existing holder, so inmem keeps the same
     * object. A key missing from the index is ignored without error, and any failure, a write
     * error included, surfaces as fException.
     */
    public synchronized void updateEvent(fBaseEvent event) throws fException
    {
        try
        {
			fPersistentEventHolder table = (fPersistentEventHolder) inmem.get(event.getKey());
            if(table!=null)
            {
                removeEvent(table);
                fPersistentEventHolder newHold =writeEvent(event);
                // A zero cache time makes any cached copy look old to maintainCache and
                // releaseStoreSpace.
                table.setCacheTime(0);
                table.setPos(newHold.getPos());
                table.setSize(newHold.getSize());
                table.setTime(newHold.getTime());
                table.setEvent(newHold.getEvent());
            }
        } catch (Exception e)
        {
            throw new fException("Event not found in store", e);
        }        
    }

    /**
     * Marks a record deleted on disk by zeroing its four marker bytes, after clearing its key and
     * cached copy; the holder stays in inmem, and callers remove it. The lock on myFileIn keeps
     * the seek and write together against other users of that handle, and failures are logged, not
     * thrown.
     */
    private void removeEvent(fPersistentEventHolder event)
    {
        clearKey(event.getKey());
        clearCacheEvent(event);
        try
        {
            synchronized (myFileIn)
            {
                myFileIn.seek(event.getPos());
                myFileIn.write(myZero);
            }
            // Counted only when the overwrite succeeds; the record's bytes stay in the file until
            // performMaintenance compacts it.
            myFreeSpace+=event.getSize();
        } catch (Exception e)
        {
            log(fLogLevel.ERROR,e);
        }
    }
	
    /**
     * Keeps memory accounting in step with the holder's cached event, and does nothing when none
     * is cached.
     */
    private void clearCacheEvent(fBaseEventHolder hold)
    {
        fBaseEvent event = hold.getEvent();
        if (event != null)
        {
            decrementMemoryUsage(event);
            hold.setEvent(null);
        }
    }
    
	 /**
	  * Sets hasCachedEvents so that maintainCache and releaseStoreSpace scan again.
	  */
	 private void addToCache(fBaseEventHolder hold, fBaseEvent event)
    {
        if (event != null)
        {
            incrementMemoryUsage(event);
            hold.setEvent(event);
            hasCachedEvents = true;
        }
    }
	/**
	 * Appends a record of marker, timestamp in milliseconds and serialized event, then builds a
	 * holder whose position is the file offset before the write and whose size is how far the
	 * stream advanced. Example: with myFileOutPtr at 8 and a 60-byte record, the holder gets pos 8
	 * and size 60, and myFileOutPtr becomes 68.
	 */
	private fPersistentEventHolder writeEvent(fBaseEvent event) throws IOException
	{
        long start = fTimer.currentTimeMillis();
        long currOffSet = myOutputStream.getByteCount();
        try
        {
            myOutputStream.write(marker);
            myOutputStream.writeLong(start);
            myOutputStream.writeEvent(event);
            myOutputStream.flush();
            syncStream();
        } catch (IOException e)
        {
            // On a failed write the streams are closed and the file is truncated back to
            // myFileOutPtr, the end of the last complete record, so loader finds no partial
            // record; the application is told of a disk-space error and the exception is rethrown.
            try
            {
                myOutputStream.close();
                myFileOut.close();
            } catch (Exception ioe)
            {
                fConstants.logger.warn(ioe);
            }
            myFileIn.setLength(myFileOutPtr);
            fBaseApplication.getApplication().diskSpaceError("Failed to write event due to error "+e.getMessage());
            throw e;
        }
        fPersistentEventHolder newHold = new fPersistentEventHolder();
		newHold.setKey(event.getKey());
		newHold.setPos(myFileOutPtr);
		newHold.setSize((int) (myOutputStream.getByteCount() - currOffSet));
		// The holder keeps ticks while the file keeps milliseconds; restoreEvent converts back
		// with convertMillisToTick.
		newHold.setTime(fTimer.getTicks());
        if(allowCaching)
        {
            addToCache(newHold, event);
        }
		myStorageSpace += newHold.getSize();
		myFileOutPtr+=newHold.getSize();
		return(newHold);
	}

	public synchronized void updateEventId() throws IOException
	{
		updateMappedId(getLastKey());
	}

    /**
     * Copy path used on the temporary store during performMaintenance: the holder's tick time is
     * written back as milliseconds so the original store time survives compaction. If the written
     * size differs from the recorded one, the holder takes the new size so later offsets stay
     * right, and its position moves to this manager's output offset.
     */
    private fPersistentEventHolder writeEvent(fPersistentEventHolder hold) throws IOException
    {
        fBaseEvent event = hold.getEvent();
        long currOffSet =myOutputStream.getByteCount();
        myOutputStream.write(marker);
        myOutputStream.writeLong(fTimer.convertTickToMillis(hold.getTime()));
        myOutputStream.writeEvent(event);
        long wSize = myOutputStream.getByteCount()-currOffSet;
        if(hold.getSize()!=wSize)
        {
            log(fLogLevel.ERROR,"Mismatch in size between read/write of the event "+event.getClass().toString()+ " Read size = "+hold.getSize()+ " Write Size = "+wSize);
            hold.setSize((int)wSize);
        }
        if(allowCaching)
        {
            addToCache(hold, event);
        }
        hold.setPos(myFileOutPtr);
        myFileOutPtr+=hold.getSize();
        return hold;
    }
	
   
    /**
     * Clears cached events whose cache time is more than 10 * 1000 ticks in the past, or every one
     * cached before now when all is true; the return value is 0 in every case.
     */
    public synchronized int releaseStoreSpace(boolean all)
    {
        if(hasCachedEvents)
        {
            hasCachedEvents = false;
            long now = fTimer.getTicks();
            int timeOut = 10 * 1000;
            if(all)
            {
                timeOut = 0;
            }
            for (int i = 0; i < inmem.size(); i++)
            {
                fPersistentEventHolder    hold = (fPersistentEventHolder) inmem.elementAt(i);
                if (hold.getEvent() != null)
                {
                    long diff = hold.getCacheTime() + timeOut;
                    if (diff < now)
                    {
                        clearCacheEvent(hold);
                        hold.setEvent(null);
                    } else {
                        hasCachedEvents = true;
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Realigns the reload stream after a corrupt record: a second handle on the same file scans
     * from the stream's offset for the four marker bytes, then stream bytes are read and discarded
     * up to that offset so the next restoreEvent starts on a record. Only the live marker matches,
     * so zeroed records in the skipped region are passed over. With no marker left, the stream is
     * read until it throws, the exception is swallowed, and loader's loop sees the end.
     */
    private void resync(fEventInputStream in) throws Exception
    {
        // The stream's byte count equals a file offset because loader opened it at the start of
        // the file, header included.
        long pos = in.getByteCount();
        RandomAccessFile data = null;
		try
        {
            data = fFile.openRandomAccessFile(myFileName + ".mem", "rw");
            data.seek(pos);
            byte b = 0;
            boolean loop = true;
            while(data.length() > data.getFilePointer() && loop)
            {
                while(b!=marker[0])
                {
                    b = data.readByte();
                    if(data.length()  == data.getFilePointer())
                    {
                        break;
                    }
                }
                if(b==marker[0])
                {
                    pos = data.getFilePointer()-1;
                    if(data.readByte()==marker[1]&&
                            data.readByte()==marker[2]&&
                            data.readByte()==marker[3])
                    {
                        while(in.getByteCount() < pos)
                        {
                            in.readByte();
                        }
                        loop=false;
                    }
                    else
                    {
                        // A partial match restarts the scan at the byte after the candidate start.
                        data.seek(pos+1);
                        b = 0;
                    }
                }
            }
            if(loop)
            {
                while (true)
                {
                    in.readByte();
                }
            }
            
        } catch (Exception e)
        {
        } finally
        {
            if (data != null)
            {
                data.close();
            }
        }
    }
	
   	/**
   	 * Reads one record at the stream position: marker int, millisecond time, class id, then the
   	 * event body through readExternal. A marker other than zero or the live value, or an unknown
   	 * class id, raises IOException, which loader treats as corruption. Live records become holders
   	 * with the record's offset and length; zeroed ones add their length to both free and storage
   	 * space unless restorePurgedEvents revives them.
   	 */
   	private void restoreEvent(fEventInputStream in) throws IOException
    {
    	long offset = in.getByteCount();
    	int marker=in.readInt();
    	long time = in.readLong();
        int classID = in.readInt();
        // The time and class id are read before the marker is checked, so a bad record fails after
        // 16 bytes have been consumed.
        if (marker != 0 && marker != 0x45464748)
    	{
    	    throw new IOException("Unknown start of stream :" + marker);
    	}
        fBaseEvent event = null;
        try
        {
            event = myFactory.getEvent(classID);
        } catch(Exception e)
        {
            throw new IOException("Unknown Class ID",e);
        }
        
        event.readExternal(in);
        // The last key follows the highest key in any record read, zeroed records included.
        if(event.getKey() > getLastKey())
        {
            setLastEIDMemoryOnly(event.getKey());
        }
        
        if(restorePurgedEvents && marker==0)
        {
            marker = 0x45464748;
            restoredEvents++;
        }
        if(marker!=0)
        {
            fPersistentEventHolder    newHolder = new fPersistentEventHolder();
            newHolder.setKey(event.getKey());
            newHolder.setPos(offset);
            newHolder.setSize((int) (in.getByteCount() - offset));
            newHolder.setTime(fTimer.convertMillisToTick(time));
            // Reloaded events are cached only when both cacheReloadedEvents and allowCaching are
            // set.
            if(this.cacheReloadedEvents && this.allowCaching)
            {
                addToCache(newHolder, event);
            }
            else
            {
                newHolder.setEvent(null);
            }
            myStorageSpace+=newHolder.getSize();
            try
            {
                // An indexing failure is logged and the record is left out of memory, though its
                // size was already added to myStorageSpace.
                inmem.add(newHolder);
                super.add(event);
            }
            catch (Exception e)
            {
                log(fLogLevel.ERROR,e);
            }
        }
        else
        {
            offset = in.getByteCount() -offset;
            myFreeSpace+= offset;
            myStorageSpace+=offset;
        }
    }
    
    
    /**
     * Rebuilds the index from the .mem file through a separate buffered stream: reads the header
     * long as the last key, then calls restoreEvent until the stream reaches fileSize. A failing
     * record marks the store corrupted and triggers resync, and the loop bounds itself by
     * shrinking fileSize.
     */
    private void loader()
    {
        FileInputStream fIn = null; 
        fEventInputStream in = null;
        try
        {
            long start = fTimer.getTicks();
			fIn = fFile.openFileInputStream(myFileName + ".mem");
			in = fStreamFactory.createInputStream(new BufferedInputStream(fIn), myFactory, false);
			in.setMaxBufferSize(-1);
			log(fLogLevel.INFO,"Startup: Reloading file");
			long fileSize=0;
			setLastEIDMemoryOnly(in.readLong());
			// During reload a memory exception goes to the handler below, which moves the file
			// aside rather than retrying.
			in.setMemoryExceptionHandler(new fPersistantReloadExceptionHandler(in)); 
			File file = new File(myFileName + ".mem");
			int corruptedBlocks = 0;
			fileSize = file.length();
			while (in.getByteCount() < fileSize)
			{
			    long cOffset = in.getByteCount();
			    try
			    {
			        restoreEvent(in);
			    } catch (Exception e)
			    {
			        corruptedBlocks++;
                    setCorrupted(true);
                    // Within 20 bytes of the end, a failure is treated as a torn final record:
                    // fileSize drops to its offset so the loop ends, and the tail bytes stay in
                    // the file.
                    if(cOffset+ 20 > fileSize) // 20 for overhead on an event
                    {
                        log(fLogLevel.ERROR,"Startup: Detected corrupt data at the end of file " 
									+ myFileName + ".mem. Will attempt to trim and remove it.");
                        fileSize=cOffset;
                        continue;
                    }
			        resync(in);
			        if(in.getByteCount() < file.length())
			        {
			            // Details are logged only for the first corrupt block; from the 1000th on,
			            // fileSize is set to 0 so the loop stops with whatever has loaded.
			            if(corruptedBlocks ==1)
			            {
                            log(fLogLevel.ERROR,"Startup: Detected corrupt data at offset " + cOffset + " in "
								+ myFileName + ".mem resync started. Scanning for valid entries.");
			                log(fLogLevel.ERROR,e);
			            }
			            else
			            {
			                if(corruptedBlocks >= 1000)
			                {
                                log(fLogLevel.ERROR, "Startup: Aborting reload of file " + myFileName + ".mem due to corruption in the underlying store.");
			                    fileSize=0;
			                    continue;
			                }
			            }
			        }
			    }
			}
			long duration = fTimer.getTicks() - start;
			float reload;
			if (duration != 0 &&fileSize > 0)
			{
			    // Integer division by 1024 happens before the float conversion. Example: 2,048,000
			    // bytes in 500 ticks gives 2000 * 1000 / 500 = 4000, logged as KB/s.
			    reload = fileSize / 1024;
			    reload *= 1000;
			    reload /= duration;
			} else {
			    reload = duration;
			}
			
			// A zero duration gives zero and the shorter message without a rate.
			if(reload !=0)
			{
			    log(fLogLevel.INFO,"Startup: Finished reloading file, events:"+inmem.size()
					+ " at "+reload +"KB/s ");
			}
			else
			{
			    log(fLogLevel.INFO,"Startup: Finished reloading file, events:"+inmem.size());
			}
        }
        catch (Exception re)
        {
            log(fLogLevel.LOG,re);
            log(fLogLevel.LOG,"Startup: Finsihed reloading file, events:"+inmem.size());
        }
        finally
        {
            // Any failure while closing, including streams that were never opened, is only logged
            // as a warning.
            try
            {
                in.close();
                fIn.close();
            }
            catch(Throwable e)
            {
                log(fLogLevel.WARN,e);
            }
        }
    }
    public boolean supportMemory()
    {
        return false;
    }

    public boolean supportDisk()
    {
        return true;
    }
    
    /**
     * Installed on the reload stream by loader; on a memory exception it reports the position and
     * count reached, validates, closes all IO and renames the .mem file to .mem_corrupt, replacing
     * an older one, so the next start finds no .mem and init creates an empty store. The
     * application is then told through memoryError.
     */
    public class fPersistantReloadExceptionHandler implements fMemoryExceptionHandler
    {
        private final fEventInputStream myReloaderInputStream;
        
        public fPersistantReloadExceptionHandler(fEventInputStream inputStream)
        {
            myReloaderInputStream = inputStream;
        }

        public void handleMemoryException(Throwable t)
        {
            report("Fatal exception while loading file "+ myFileName+
				", details follow");
            if(myReloaderInputStream!=null)
            {
                report("Current file position : "+myReloaderInputStream.getByteCount());
            }
            report("Loaded  : "+inmem.size()+ " events before corruption occured");
            fPersistantEventManager.this.validate();
            String newFilename = myFileName + ".mem_corrupt";
            
            
            report("Renaming file from "+myFileName + " to "+newFilename);
            report("Please contact "+fRuntime.sCoName+" support for further information, requesting application shutdown.");
            report("Next restart will start with an empty store.");
            closeAllIO();
            if(myReloaderInputStream!=null)
            {
                myReloaderInputStream.close();
            }
            File newf = new File(newFilename);
            if(newf.exists())
            {
                fFile.delete(newf);
            }
            fFile.rename(new File(myFileName + ".mem"), newf);
            fBaseApplication.getApplication().memoryError("Corrupt store detected, renamed for next restart");
        }
    }
}
