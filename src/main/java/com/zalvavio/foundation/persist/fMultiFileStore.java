/*
 * Base for stores that hold events whose keys lie in the inclusive range myStartKey to myEndKey,
 * mapping each key to slot key minus myStartKey. A bitset marks occupied slots, and the subclass
 * supplies per-slot offsets and expiry times: a positive offset locates an on-disk record that
 * starts with an 8-byte stored time, and a negative one means the event is held in
 * myInMemoryEvents. Lookups consult the cache first, then disk or memory, and purge events whose
 * expiry has passed. purge notifies the delete listener before delete clears the slot, cache and
 * in-memory entry, and checkTTL rescans all slots once the earliest tracked expiry is reached.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.cache.fEventCache;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileReliableEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.store.Constants;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract Class containing common functions for all stores
 * 
 */
public abstract class fMultiFileStore implements fMultiFileStoreInterface
{
    /**
     * Cache of events by key, consulted before disk reads and cleared by close and
     * releaseStoreSpace.
     */
    protected final fEventCache myCache;

    /**
     * Lower bound of the key range; every slot index is a key minus this value.
     */
    protected long myStartKey;

    /**
     * Inclusive upper bound; keys above it are rejected by get, delete, contains and purge.
     */
    protected long myEndKey;

    /**
     * Store-wide time to live in milliseconds, used by evaluateTTL when an event carries none.
     */
    protected long myTTL;

    protected AtomicLong myFileLength;

    protected String myFileName;
    protected fBaseEventFactory myFactory;
    protected fMultiFileStoreDeleteListener myListener;
    /**
     * Bit i set means slot i, key myStartKey + i, is occupied; getNextKey, getFirstEID and
     * checkTTL walk it.
     */
    protected BitSet myBitSet;
    /**
     * Events held in memory, looked up by key, for slots whose offset is negative.
     */
    protected SynchronizedSkipList<fMultiFileReliableEventHolder> myInMemoryEvents;

    /**
     * Number of slots that copyAllEvents walks.
     */
    protected int spindleSize;

    protected RandomAccessFile myFile;
    protected BufferedRandomAccessFileReader myBufferedReader;

    protected boolean myDiskOnly;
    protected fMemoryMappedBuffer myMap;
    protected LongBuffer myMappedBuffer;
    protected fEventInputStream myInputStream;
    protected fEventOutputStream myFileStreamOut;
    protected FileOutputStream myFileOut;

    protected long myEventCount;

    /**
     * Smallest non-zero absolute expiry tracked by updateStoreTTL, or 0 when none is tracked; get
     * and checkTTL skip expiry checks while it is 0.
     */
    protected long myEarliestTTL;
    
    /**
     * Flag to indicate if the store has been closed
     */
    protected volatile boolean isClosed;
    
    protected static final int sEventStoredTimeFileOffSet = 0;
    protected static final int sEventStoredTimeSize = 8;
    /**
     * Each on-disk record starts with the 8-byte stored time, so event data begins 8 bytes after
     * the record offset.
     */
    protected static final int sEventFileOffSet = sEventStoredTimeFileOffSet + sEventStoredTimeSize;

	/**
	 * When false, get returns expired events and checkTTL does nothing.
	 */
	protected boolean myEnableAutoPurge = true;

    @Override
	public void setEnableAutoPurge(boolean enable) {
    	myEnableAutoPurge = enable;
	}
    
    /**
     * Only records settings and creates the cache; the file, map, streams, bitset and in-memory
     * list are left for the subclass to assign before any get, copy or close.
     */
    fMultiFileStore(long aStartKey, long anEndKey, String aName, fBaseEventFactory anEventFactory, long aTTL, fMultiFileStoreDeleteListener aDeleteCallback, boolean aDiskOnly, fEventCacheFactory.CACHE_TYPE cache_type)
            throws IOException
    {
        myDiskOnly = aDiskOnly;
        myEventCount = 0;
        isClosed = false;
        myTTL = aTTL;
        myFactory = anEventFactory;
        myFileName = aName;
        myListener = aDeleteCallback;
        myEarliestTTL = 0;
        myCache = fEventCacheFactory.create(cache_type);
        myStartKey = aStartKey;
        myEndKey = anEndKey;
    }

    public synchronized int copyAllEvents(fMultiFileStoreInterface aDest) throws IOException
    {
        int theCount = 0;
        long theTTL = 0;
        if (Constants.sDebug)
        {
            fConstants.logger.log("MultiFileStore> Before copy " + aDest);
        }

        // Only disk-resident slots with a positive offset are copied; events held in memory have a
        // negative offset and are skipped.
        for (int i = 0; i < spindleSize; i++)
        {
            long diskOffset = getFileOffset(i);
            theTTL = getTTL(i);
            if (diskOffset > 0)
            {
            	// Reads the 8-byte stored time at the record start, so the destination keeps the
            	// original store time alongside the slot's expiry.
            	myBufferedReader.seek(diskOffset);
                long timeStored = myInputStream.readLong();
                fBaseEvent evt = loadEvent(diskOffset);
                if (evt != null)
                {
                    if (Constants.sDebug)
                    {
                        fConstants.logger.log("MultiFileStore> Adding event to dest, Spindle Index  + " + i + " EID=" + evt.getKey() + " ttl=" + theTTL + " timeToStore="
                                + timeStored);
                    }
                    aDest.add(evt, theTTL, timeStored);
                    theCount++;
                }
            }

        }
        if (Constants.sDebug)
        {
            fConstants.logger.log("MultiFileStore>After copy, event count=" + theCount + " Store=" + aDest);
        }
        return theCount;
    }

    @Override
    public void close() throws IOException
    {
        // The flag makes a second close a no-op; it is set first so get returns null from then on.
        if (!isClosed)
        {
            isClosed = true;
            myMap.close();
            myCache.clear();
            myInputStream.close();
            myFileStreamOut.close();
            myFile.close();
        }
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#delete()
     */
    @Override
    public void delete() throws IOException
    {
        // Closing first releases the mapping, streams and file handle before the file is removed.
        close();
        fFile.delete(new File(myFileName));
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#getEventCount()
     */
    @Override
    public long getEventCount()
    {
        return myEventCount;
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return myEventCount == 0;
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#getStartKey()
     */
    @Override
    public long getStartKey()
    {
        return myStartKey;
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#getEndKey()
     */
    @Override
    public long getEndKey()
    {
        return myEndKey;
    }

    /**
     * @see com.zalvavio.foundation.persist.fMultiFileStoreInterface#add(com.zalvavio.foundation.io.fBaseEvent)
     */
    @Override
    public void add(fBaseEvent anEvent) throws IOException
    {
        add(anEvent, 0, 0);
    }

    /**
     * An event's own positive TTL overrides the store TTL, and the result is an absolute expiry.
     * With a store TTL of 60000, no event TTL and a clock of 1000000, it returns 1060000; with
     * neither positive it returns 0, meaning no expiry.
     */
    protected final long evaluateTTL(fBaseEvent anEvent)
    {
        long theStoreTTL = myTTL;
        if (anEvent.getTTL() > 0)
        {
            theStoreTTL = anEvent.getTTL();
        }
        return theStoreTTL > 0 ? fTimer.currentTimeMillis() + theStoreTTL : 0;
    }

    @Override
	public void delete(long aEventID) throws IOException
	{
	    // The key becomes a slot index, e.g. start key 1000 and key 1005 give slot 5; keys outside
	    // the range throw instead of touching the bitset.
	    final int theEventIndex = (int) (aEventID - myStartKey);
	
	    if (theEventIndex < 0 || aEventID > myEndKey)
	    {
	        throw new IOException("Event Key outside range to delete event from store, key=" + aEventID + ", myStartKey=" + myStartKey + ", myEndKey=" + myEndKey);
	    }
	
	    // Nothing is done for an empty slot; for an occupied one the subclass clears its entry and
	    // the in-memory and cached copies are dropped.
	    if (myBitSet.get(theEventIndex))
	    {
	        clearEntry(theEventIndex);
	        myInMemoryEvents.remove(aEventID);
	        myCache.remove(aEventID);
	    }
	}

    @Override
	public fBaseEvent get(long aEventID) throws IOException
    {
        return get(aEventID, false);
    }

    @Override
	public fBaseEvent get(long aEventID, boolean aSkipDisk) throws IOException
	{
	    final int theEventIndex = (int) (aEventID - myStartKey);
	
	    if (theEventIndex < 0 || aEventID > myEndKey)
	    {
	        throw new IOException("Event Key outside range to get event from store,key=" + aEventID + " myStartKey=" + myStartKey + " myEndKey=" + myEndKey);
	    }
	
	    if (isClosed)
	    {
	        return null;
	    }
	    
	    fBaseEvent theEvent = null;
	    boolean bGotFromCache = false;
	    
	    if (myBitSet.get(theEventIndex))
	    {
	        long theOffset = getFileOffset(theEventIndex);
	        // With aSkipDisk, disk-resident events return null, so only memory-held ones are
	        // produced without file access.
	        if(aSkipDisk && theOffset > 0)
	        {
	            return null;
	        }
	        // Expiry is only read when auto purge is on and some expiry is tracked; otherwise 0
	        // disables the checks below.
	        final long theTTL = myEnableAutoPurge && myEarliestTTL != 0 ? getTTL(theEventIndex) : 0;
	
	        // check the cache
	        theEvent = myCache.get(aEventID);
	        bGotFromCache = (theEvent != null);
	        
	        // A cached copy of a disk event avoids loadEvent, but the expiry check still comes
	        // first, so an expired event is purged even when cached.
	        if (theOffset > 0)
	        {
	            try
	            {
	                // disk based event
	                if(theTTL != 0 && theTTL < fTimer.currentTimeMillis())
	                {
	                    purge(aEventID,theEvent,false);
	                    return null;
	                }
	                if (theEvent == null)
	                {
	                    if (Constants.sDebug)
	                    {
	                        final long theMisses = myCache.getCacheMiss();
                            if (theMisses % 10000 == 0)
	                        {
	                            fConstants.logger.log("MultiFileStore> " + myFileName + " did not find event " + aEventID +" in cache, total cache misses: " + theMisses);
	                        }
	                    }
	                    theEvent = loadEvent(theOffset);
	                }
	                
	            } catch (EOFException e)
	            {
	                theEvent = null;
	                // loadEvent is given the record offset; an EOFException from it is treated as
	                // a corrupt record, and clearing the slot stops later lookups from reaching
	                // it.
	                clearEntry(theEventIndex);
	                fConstants.logger.log("MultiFileStore> " + myFileName + " attempted to lookup event with ID " + aEventID
	                        + " however the event was corrupt, removed reference " + theOffset + " to event.");
	            }
	
	        } else if (theOffset < 0)
	        {
	            // event stored in memory
	            try
	            {
	                // get from memory
	                fMultiFileReliableEventHolder theHolder = myInMemoryEvents.get(aEventID);
	                if (theHolder != null)
	                {	                    
                        theEvent = theHolder.getEvent();
                        // An expired in-memory event is purged and reported as absent.
                        if (myEnableAutoPurge && theTTL != 0 && theTTL < fTimer.currentTimeMillis())
	                    {
	                        purge(aEventID,theEvent,false);
	                        theEvent = null;
	                    }
	                }
	            } catch (Exception e)
	            {
	                fConstants.logger.warn(e);
	            }
	        } 
	    }
	    else
	    {
	        // An unoccupied slot may still have a cached copy, which is returned as is.
	        theEvent = myCache.get(aEventID);
	        bGotFromCache = (theEvent != null);
	    }
	    
	    // Results from cache, disk and memory are all checked against the requested key; a
	    // mismatch throws rather than returning the wrong event.
	    if (theEvent != null && theEvent.getKey()!=aEventID)
	    {
	        // sanity check
	        throw new IOException("Store inconsistency. Event Key: " + theEvent.getKey() + " is different than the store index: " + aEventID + ". Store file name: " + myFileName + ". Persistent: " + theEvent.isPersistant() + ", from cache: " + bGotFromCache);
	    }
	    
	    return theEvent;
	}

    @Override
	public long getCacheHits()
    {
        return myCache.getCacheHits();
    }

    @Override
	public long getCacheMiss()
    {
        return myCache.getCacheMiss();
    }

    @Override
	public long getCacheHeapUsages()
    {
        return myCache.getMemoryUsage();
    }

    @Override
	public boolean contains(long i) throws IOException
    {
        final int theEventIndex = (int) (i - myStartKey);
        if (theEventIndex < 0 || i > myEndKey)
        {
            throw new IOException("Event Key outside range to check event from store,key=" + i + " myStartKey=" + myStartKey + " myEndKey=" + myEndKey);
        }

        return myBitSet.get(theEventIndex);
    }

    @Override
	public long getNextKey(long aKey)
	{
	    // Searches from the slot after aKey, so aKey itself is never returned; -1 means no later
	    // key.
	    int nextBit = myBitSet.nextSetBit((int) (aKey - myStartKey) + 1);
	    if (nextBit < 0)
	    {
	        return -1;
	    }
	    return nextBit + myStartKey;
	}

    @Override
	public long getPreviousKey(long aKey)
	{
	    // BitSet.previousSetBit includes its start index, so an occupied aKey returns itself.
	    int previousBit = previousBit((int) (aKey - myStartKey));
	    if (previousBit != -1)
	    {
	        return myStartKey + previousBit;
	    }
	    return -1;
	}

    @Override
	public long getFirstEID()
    {
        // On an empty bitset nextSetBit gives -1, so this returns myStartKey - 1.
        return myStartKey + myBitSet.nextSetBit(0);
    }

    @Override
	public long getLastEID()
    {
        // length() is one past the highest set slot, so with slots 0 and 4 set and start 1000 it
        // returns 1004; an empty bitset gives myStartKey - 1.
        return myStartKey + myBitSet.length() - 1;
    }

    @Override
	public int releaseStoreSpace()
	{
	    int theFreedHeapCount = 0;
	    // Counts in-memory holders that still hold an event; only the cache is cleared, and the
	    // holders stay as they are.
	    for (int i = 0; i < myInMemoryEvents.size(); i++)
	    {
	        if (myInMemoryEvents.elementAt(i).getEvent() != null)
	        {
	            theFreedHeapCount++;
	        }
	    }
	    if (Constants.sDebug)
	    {
	        fConstants.logger.log("MultiFileStore> " + myFileName + " clearing cache, removed " + this.myCache.size() + " cached events.");
	    
	    }
	    myCache.clear();
	    return theFreedHeapCount;
	}

    @Override
	public int checkTTL()
	{
	    int theTotal = 0;
	    long timeNow = fTimer.currentTimeMillis();
	    
	    // A full scan runs only after the earliest tracked expiry has passed, so most calls return
	    // 0 at once.
	    if (myEnableAutoPurge && myEarliestTTL > 0 && myEarliestTTL < timeNow)
	    {
	        // Reset before the scan so updateStoreTTL rebuilds the earliest expiry from the
	        // surviving events; survivors expiring at 500 and 300 leave 300.
	        myEarliestTTL = 0;
	        int i = myBitSet.nextSetBit(0);
	
	        while (i != -1)
	        {
	            long theTTL = getTTL(i);
	            if (theTTL != 0 && theTTL < timeNow)
	            {
	                try
	                {
	                    // A failed purge is logged and the scan moves on to the next slot.
	                    purge(myStartKey + i,null,false);
	                    theTotal++;
	                } catch (IOException e)
	                {
	                    fConstants.logger.error(e);
	                }
	            } else
	            {
	                updateStoreTTL(theTTL);

	            }
	            // Continuing from i + 1 is unaffected by the purge having cleared slot i.
	            i = myBitSet.nextSetBit(i + 1);
	        }
	    }
	    return theTotal;
	}

	@Override
	public void sync() throws IOException 
	{
		// Both the random-access file and the append stream have their descriptors synced to the
		// device.
		myFile.getFD().sync();
	    myFileOut.getFD().sync();
	}
    
    @Override
	public boolean equals(Object o)
    {
        // Stores are equal when they cover the same key range, whatever their contents.
        if (o instanceof fMultiFileStore)
        {
            final fMultiFileStore other = (fMultiFileStore) o;
            if (other.myStartKey == myStartKey && other.myEndKey == myEndKey)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
	public int hashCode()
    {
        return super.hashCode();
    }

    @Override
	public int compareTo(long i)
    {

        // Returns 0 for a key inside the range, -1 for one above myEndKey and 1 for one below
        // myStartKey.
        if (i >= getStartKey())
        {
            if (i <= getEndKey())
            {
                return 0;
            }
            return -1;
        }

        return 1;
    }

    @Override
	public String toString()
    {
        return myFileName + ", EventCount:" + myEventCount + ", Earliest TTL:" + myEarliestTTL;
    }

    @Override
	public void shrink() throws IOException
    {
    }

    @Override
	public long getEarliestTTL()
    {
        return myEarliestTTL;
    }

    @Override
	public long getFileSize()
    {
        try
        {
            return myFile.length();
        } catch (IOException e)
        {
            // A failed length query reports size 0.
            return 0;
        }
    }

    @Override
	public long getTimeStored(long aKey)
    {
        // A negative offset takes the time from the in-memory holder, and a positive one reads the
        // 8-byte time at the record start; an offset of 0, a missing holder or a read error yields
        // 0.
        long theSwapPosition = getFileOffset((int)(aKey - myStartKey));
        if (theSwapPosition < 0)
        {
            fMultiFileReliableEventHolder theHolder = myInMemoryEvents.get(aKey);
            if (theHolder != null)
            {
                return theHolder.getTime();
            }
        } else if (theSwapPosition > 0)
        {
            try
            {
                // Seek and read must not interleave with other synchronized users of the shared
                // reader, such as copyAllEvents.
                synchronized (this)
                {
                	this.myBufferedReader.seek(theSwapPosition);
                    return myInputStream.readLong();
                }
            } catch (IOException e)
            {
                fConstants.logger.warn(e);
            }
        }
        return 0;
    }

    @Override
	public BitSet getInternalBitSet()
    {
        return myBitSet;
    }

    /**
     * Ignores 0 and keeps the smallest non-zero expiry: starting from 0, passing 500, then 300,
     * then 0 leaves 300.
     */
    protected void updateStoreTTL(long aTTL)
	{
	    if (aTTL != 0)
	    {
	        if (myEarliestTTL == 0 || aTTL < myEarliestTTL)
	        {
	            myEarliestTTL = aTTL;
	        }
	    }
	}

    /**
     * Positive is an on-disk record offset and negative means the event is held in
     * myInMemoryEvents; with 0, get reads neither.
     */
    abstract long getFileOffset(int anIndex);

    /**
     * Absolute expiry in milliseconds for the slot, 0 when it has none, as compared with the clock
     * by get and checkTTL.
     */
    abstract long getTTL(int anIndex);

    abstract void addEntry(int aPos, long anETTL, long aTime);

    abstract void clearEntry(int eventIndex);

    private int previousBit(int aStartPos)
    {
        // BitSet.previousSetBit throws for indexes below -1, so negative positions return -1
        // directly.
        if (aStartPos < 0)
            return -1;
        return myBitSet.previousSetBit(aStartPos);
    }
    
    protected abstract fBaseEvent loadEvent(long theOffset) throws IOException;

    @Override
	public void purge(long aEventID, fBaseEvent anEvent, boolean aPurgeManager) throws IOException
	{
	    int theEventIndex = (int) (aEventID - myStartKey);
	    if (theEventIndex < 0 || aEventID > myEndKey)
	    {
	        throw new IOException("Purge Event Key outside of range for store Key:" + aEventID + " StartKey:" + myStartKey + " EndKey:" + myEndKey);

	    }
	    
	    // An unmarked slot skips the listener and deletion entirely.
	    if (myBitSet.get(theEventIndex))
	    {
	        long theOffset = getFileOffset(theEventIndex);
	        // A disk event that was not passed in is loaded, from the cache first, only when the
	        // listener has interest; otherwise the listener may receive null.
	        fBaseEvent evt = anEvent; 
	        // must lookup the event for purge manager to log.
	        if (evt == null && theOffset > 0 && myListener.hasInterest())
	        {
	            try
	            {
	                // get from cache
	                evt = myCache.get(aEventID);
	    	        if (evt == null)
	    	        {
	    	            if (Constants.sDebug)
	                    {
	                        final long theMisses = myCache.getCacheMiss();
	                        if (theMisses % 10000 == 0)
	                        {
	                            fConstants.logger.log("MultiFileStore: " + myFileName + " did not find event " + aEventID +" in cache, total cache misses: " + theMisses);
	                        }
	                    }
	    	            evt = loadEvent(theOffset);
	                }
	            } catch (EOFException e)
	            {
	                evt = null;
	                fConstants.logger.fatal("MultiFileStore> " + myFileName + " attempted to lookup event with ID " + aEventID
	                        + " however the event was corrupt, removed reference " + theOffset + " to event.");	               
	            }

	        } else if (theOffset < 0 && evt == null)
	        {
	            // event stored in memory
	            try
	            {
					// get from memory
					fMultiFileReliableEventHolder theHolder = myInMemoryEvents.get(aEventID);
					// In-memory events are fetched from their holder whenever no event was passed
					// in, regardless of listener interest.
					if (theHolder != null) {
						evt = theHolder.getEvent();
					}
	            } catch (Exception e)
	            {
	                fConstants.logger.fatal(e);
	            }
	        }
	        // The listener is told before delete clears the slot, cache and in-memory entry.
	        myListener.purgingEvent(aEventID, evt, aPurgeManager);
	        delete(aEventID);
	    }else
	    {
	        // not determined to be in store. Just clear all
	        myBitSet.clear(theEventIndex);
	    }
	}
}
