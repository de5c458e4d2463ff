/*
 * Keeps the events of a reliably publishing client in the in-memory list inmem and, when the
 * store-keys flag is on, writes event keys into a small key file named after the channel with
 * ".mem" added. The file is used as a ring of 100 eight-byte slots, written through
 * fMemoryMappedBuffer while the manager is active or through the RandomAccessFile otherwise. On
 * construction the highest key in an existing file becomes the starting key. releaseStoreSpace
 * enforces capacity and then TTL by purging the oldest holders. The purge and lookup methods clear
 * keys, adjust memory usage and notify listeners.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fReliableEventHolder;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * fReliableEventManager is a light weighted event manager that stored event for a cleint when they use
 * reliable publishing
 * 
 *
 */
public class fReliableEventManager extends fEventManager
{
    /**
     * Number of eight-byte key slots in the ring; the mapped buffer spans longSize * maxCount =
     * 800 bytes.
     */
    private static final int maxCount = 100;
    private static final int longSize = 8;
    private fMemoryMappedBuffer myMappedBuffer;
    
    private RandomAccessFile myFile;
    private String myFileName;
    /**
     * Starts at 10, so the first rewind comes on the 91st write: increments reach 11..100 without
     * seeking, and the next one gives 101, which resets to 1 and rewinds.
     */
    private int myResetCount = 10;
    /**
     * Set from the mmap argument in doInitialise, so keys are written only for managers built with
     * mmap true.
     */
    private boolean doStoreKey = true;
    
    /**
     * This creates an fReliableEventManager, based on the passed in attributes.
     * 
     * @param storeAttributes the attributes the store should use.
     * @param useMappedBuffer
     */
    public fReliableEventManager(fStoreAttributes storeAttributes, boolean useMappedBuffer)
    {
        // The store file name is passed as the channel name, so doInitialise appends ".mem" to it.
        this( storeAttributes.getFileName(), useMappedBuffer, storeAttributes.getInitialID(),
                storeAttributes.getIndexManagement(), storeAttributes.getTtl(), storeAttributes.getCapacity());

    }
    
    public fReliableEventManager(String cname,boolean mmap)
    {
        // A starting key of -1 is used when none is given; an existing key file can still raise
        // it.
        this(cname, mmap, -1);
    }
    /**
     * This creates an fReliableEventManager for the given channelname. If a reliable key file
     * for the channel already exists it will reload to that key. If not it will start at the given key
     * 
     * @param cname channel name
     */
    public fReliableEventManager(String cname,boolean mmap, long key)
    {
        super(  fPersistentConstants.getPageSize(), null, false);
        
        // Must run before the mapping is built, because it opens myFile, which fMemoryMappedBuffer
        // is built on; myFile is left null if opening fails.
        doInitialise(cname, mmap, key);
        if(mmap)
        {
            myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFile, longSize * maxCount);
        }
        else
        {
            myMappedBuffer = null;
        }
    }
    
    public fReliableEventManager(String cname,boolean mmap, long key,
            fIndexManagement indexManager, long ttl, long capacity)
    {
        super(fPersistentConstants.getPageSize(), null, false, indexManager);
        
        // TTL and capacity are set before doInitialise and are read later by releaseStoreSpace,
        // getEvent and getEvents.
        myTTL = ttl;
        myCapacity = capacity;
        doInitialise(cname, mmap, key);
        
        if(mmap)
        {
            myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFile, longSize * maxCount);
        }
        else
        {
            myMappedBuffer = null;
        }
    }
    
    
    /**
     * Registers with the memory manager, sets the starting key and, when storeKeys is true, opens
     * or creates the key file. Reload reads every slot and keeps the largest key, because slots
     * are overwritten in a ring and the last slot is not the newest after a wrap. For example,
     * slots holding 205, 106 and 107 reload to 205.
     */
    private void doInitialise(String cname, boolean storeKeys, long key)
    {
        fMemoryManager.getInstance().addMemoryUser(this);
        myFile = null;
        doStoreKey = storeKeys;
        myFileName = cname + fPersistentConstants.PERSISTED_STORE_FILE_EXTENSION;
        // Set before the file scan, so a reloaded key only replaces it when larger, as the msgid >
        // getLastKey test shows.
        setLastEIDMemoryOnly(key);
        if (doStoreKey)
        {
            // Open the file
            File file = new File(myFileName);
            if (fFile.exists(file))
            {
                try
                {
                    // File exists
                    // Open and load correct id
                    myFile = fFile.openRandomAccessFile(file, "rw");
                    long fileSize = myFile.length();
                    // First = 0
                    long cnt = 0;
                    byte[] tmp = new byte[longSize];
                    // Steps through the file eight bytes at a time; each read value is compared
                    // against the current last key.
                    while (cnt < fileSize)
                    {
                        myFile.read(tmp);
                        long msgid = readNativeLong(tmp);
                        if (msgid > getLastKey())
                        {
                            setLastEIDMemoryOnly(msgid);
                        }
                        cnt += longSize;
                    }
                    // Rewinds so that later key writes start overwriting from the first slot.
                    myFile.seek(0);
                    fConstants.logger.info("fReliableEventManager: Channel :" + cname
                            + " Reloaded to Key:" + getLastKey());
                }
                catch (Exception e)
                {
                    // Failures are only logged; construction continues with whatever key was
                    // reached so far.
                    fConstants.logger.error(e);
                }
            }
            else
            {
                // No file
                try
                {
                    makeDirectories(file);
                    // Create File
                    // Open the file
                    myFile = fFile.openRandomAccessFile(file, "rw");
                    // Writes the starting key into the first slot, which leaves the file position
                    // at byte 8 for the next write.
                    myFile.write(writeNativeLong(key));
                }
                catch (Exception e)
                {
                    fConstants.logger.error(e);
                }

            }
        }
    }
    
    /**
     * Closes first so the file handle is released before the delete; a failed delete is only
     * logged at debug level.
     */
    public synchronized void destroy(boolean flg)
    {
        close();
        if (flg)
        {
            File f = new File(myFileName);
            if (!f.delete())
            {
                fConstants.logger.debug("File " + f.toString()
        					+ " exists but unable to delete");
            }
        }
        super.destroy(flg);
    }
    
    public synchronized void close()
    {
    	// All cleanup sits under isActive, so nothing here runs while isActive is false.
    	if (isActive)
    	{
    		super.close();
    		
    		if (myMappedBuffer != null)
    		{
    			myMappedBuffer.close();
    		}
    		
    		fMemoryManager.getInstance().delMemoryUser(this);
    		inmem.removeAllElements();
    		if (myFile != null)
    		{
    			try
    			{
    				// force(true) pushes the file's content and metadata to the storage device
    				// before the handle is closed.
    				myFile.getChannel().force(true);
    				myFile.close();
    			}
    			catch (Exception e)
    			{
    				fConstants.logger.log("fReliableEventManager: Failed to close random access file : " + myFileName);
    			}
    		}
    	}
    }
    
    /**
     * A fixed 32-byte per-holder estimate, whatever the event's size.
     */
    protected long eventHolderSizeEstimate()
    {
        return 32;
    }
    
    /**
     * Writes the current last key into the next ring slot. The mapped buffer is used only while
     * active; otherwise the write goes through myFile.
     */
    public synchronized void updateEventId() throws IOException
    {
        if (doStoreKey)
        {
            try
            {
                // The count is incremented before the test, so after slot 100 it resets to 1 and
                // the write lands at position 0.
                myResetCount++;
                if (myResetCount > maxCount)
                {
                    myResetCount = 1;
                    if(isActive && myMappedBuffer != null)
                    {
                        myMappedBuffer.position(0);
                    }
                    else
                    {
                        myFile.seek(0);
                    }
                }
                if(isActive && myMappedBuffer != null)
                {
                    myMappedBuffer.put(writeNativeLong(getLastKey()));
                }
                else
                {
                    myFile.write(writeNativeLong(getLastKey()));
                }
            }
            catch (Exception e)
            {
                fConstants.logger.error(e);
            }
        }
    }
    
    // Need to check for TTLMemory and capacity threshold ..
    public synchronized int releaseStoreSpace(boolean forceCheck)
    {
        // Capacity is enforced before TTL, and a value of zero or less skips that check; the
        // method returns 0 in every case.
        long capacity = getCapacity();
        if (capacity > 0)
        {
            checkCapacity(capacity);
        }

        long ttl = getTTL();
        if (ttl > 0)
        {
            checkTTL(ttl);
        }
        return 0;
    }

    /**
     * Counts memory before wrapping the event. Failures from the two adds are swallowed, so the
     * method returns true even then. The key recorded is the event's own key, not getLastKey.
     */
    public synchronized boolean putEvent(fBaseEvent ev)
    {
        // Sorting out memory usage
        incrementMemoryUsage(ev);
        // Add to mem (and Durable store if required)
        fReliableEventHolder tmp = new fReliableEventHolder(ev);
        try
        {
            inmem.add(tmp);
            super.add(ev);
        }
        catch (Exception e)
        {

        }
        if (doStoreKey)
        {
            try
            {
                myResetCount++;
                if (myResetCount > maxCount)
                {
                    myResetCount = 1;
                    // With a mapped buffer, neither the rewind nor the write happens while
                    // inactive, although myResetCount still advances.
                    if (myMappedBuffer != null)
                    {
                        if(isActive){
                            myMappedBuffer.position(0);
                        }
                    }
                    else
                    {
                        myFile.seek(0);
                    }
                }

                if (myMappedBuffer != null)
                {
                    if(isActive){
                        myMappedBuffer.put(writeNativeLong(ev.getKey()));
                    }
                }
                else
                {
                    myFile.write(writeNativeLong(ev.getKey()));
                }
            }
            catch (Exception e)
            {
                fConstants.logger.error(e);
            }
        }

        return true;
    }
    
    public synchronized long maintainCache(long memNeeded)
    {
        // Reports -1 without freeing anything.
        return -1;
    }

    /**
     * Finds the first holder whose time plus ttl is before now, then extends the range over the
     * consecutive expired holders. For example, with ttl 1000, now 5000 and times 3000, 3500 and
     * 4500: position 0 starts, position 1 ends (4500 <= 5000), and position 2 stops the scan (5500
     * > 5000). The returned value is purgeEvents' count, not bytes.
     */
    public synchronized long checkTTL(long ttl)
    {
    	long memFreed = 0;
    	if ((inmem.size() > 0) && (myEnableAutoPurge))
    	{
            int start = -1;
            int tmpcount = 0;
            long ct = fTimer.getTicks();
            for (int i = 0; i < inmem.size(); i++)
            {
                fReliableEventHolder csehdr = (fReliableEventHolder) inmem.elementAt(i);
                if (((csehdr.getTime() + ttl) < ct))
                {
                    start = i;
                    break;
                }
            }
            if (start != -1)
            {
                int end = start;
                for (int i = end; i < inmem.size(); i++)
                {
                    fReliableEventHolder csehdr = (fReliableEventHolder) inmem.elementAt(i);
                    if (((csehdr.getTime()) + ttl) <= ct)
                    {
                        end = i;
                    }
                    else
                    {
                        // Setting i past the end stops the loop at the first holder that has not
                        // expired.
                        i = inmem.size() + 1;
                    }
                }
                if (start <= end)
                {
                    long startKey = ((fReliableEventHolder) inmem.elementAt(start)).getKey();
                    long endKey = ((fReliableEventHolder) inmem.elementAt(end)).getKey();
                    // Uses purgeSubscribers false for TTL expiry.
                    memFreed = purgeEvents(startKey, endKey,false);
                    
                    if (autoDelListener != null)
                        autoDelListener.eventsDeletedByManagementTask(startKey, endKey);
                }
            }
        }
        return memFreed;
    }

    /**
     * Only acts when auto-purge is on and inmem holds more than capacity holders. It removes a
     * leading block, clears each holder's key, and reduces memory usage for holders that still
     * have an event.
     */
    public synchronized void checkCapacity(long capacity)
    {
        if (inmem.size() > capacity && myEnableAutoPurge)
        {
        	long startKey = 0;
        	long endKey = 0;
        	long memFreed = 0;
            // The end index is size - capacity - 1; for example, size 105 with capacity 100 gives
            // removeBlock(0, 4).
            Object[] bls = inmem.removeBlock(0,(int) (inmem.size() - capacity - 1));
            if (bls != null)
            {
                startKey = ((fReliableEventHolder)bls[0]).getKey();
                endKey = ((fReliableEventHolder)bls[bls.length-1]).getKey();
                fReliableEventHolder tmp;
                for (int i = 0; i < bls.length; i++)
                {
                    tmp = (fReliableEventHolder)bls[i];
                    if (tmp!=null)
                    {
                        clearKey(tmp.getKey());
                        memFreed+=tmp.getSize();
                        if (tmp.hasEvent())
                        {
                            decrementMemoryUsage(tmp.getEvent());
                        }
                        if (hasDeleteInterest())
                        {
            	            // Called whenever delete interest exists, even for a holder whose
            	            // hasEvent is false.
            	            del(tmp.getEvent(), false);
        	            }
                    }
                    bls[i] = null;
                }
                
                if (autoDelListener != null)
                    autoDelListener.eventsDeletedByManagementTask(startKey, endKey);
            }
        }
    }

    public synchronized int purgeEvents(long fromKey, long toKey)
    {
        // The two-key form purges with subscriber notification on.
        return purgeEvents(fromKey, toKey, true);
    }

    /**
     * When the range covers every stored key, all holders are dropped at once. Otherwise the range
     * is clamped to the stored keys and walked by position. For example, with keys 10..20 and a
     * purge of 12..14: iloc = 2, and keys 12, 13 and 14 are processed. Key 15 then moves startI
     * past 14, loc is decremented back to 4, and removeBlock(2, 4) runs.
     */
    public synchronized int purgeEvents(long fromKey, long toKey, boolean purgeSubscribers)
    {
        int ct = 0;
        long startI = getFirstStoredKey();
        long endI = getLastStoredKey();
        if ((startI >= fromKey) && (endI <= toKey))
        {
            ct = inmem.size();
            fConstants.logger.info("fReliableEventManager: Purging entire channel");
            if (hasDeleteInterest())
    		{
    			for (int i=0;i<inmem.size();i++)
    			{
    				del((((fReliableEventHolder)inmem.elementAt(i)).getEvent()), purgeSubscribers);
    			}
    		}
            inmem.removeAllElements();
            resetMemoryUsage();
            clearAllKeys();
            return ct;
        }

        if (fromKey > startI)
            startI = fromKey;
        if (toKey < endI)
            endI = toKey;

        // Check for obvious.. no messages stored or in request
        if (endI < startI)
            return 0;
        long next;
        // Get the indexed holder
        fReliableEventHolder nbls = null;
        while ((nbls == null) && (startI <= endI))
        {
            // Looks up by key and steps one key at a time, so a gap in the keys costs one lookup
            // per missing key.
            nbls = (fReliableEventHolder) inmem.get(startI);
            if (nbls == null)
                startI++;
        }

        if (nbls != null)
        {
            int iloc = inmem.findLocation(startI);
            int loc = iloc;
            // Each holder in the range is counted and its memory decremented before moving on to
            // the next one.
            while ((startI <= endI) && (inmem.size() >= loc))
            {
                if (nbls != null)
                {
	            	if (hasDeleteInterest())
	        		{
	        			del(nbls.getEvent(), purgeSubscribers);
	        		}
                	
                    clearKey(nbls.getKey());
                    decrementMemoryUsage(nbls.getEvent());
                    ct++;
                }
                try
                {
                    loc++;
                    nbls = (fReliableEventHolder) inmem.elementAt(loc);
                    if (nbls!=null)
                    {
                        next = nbls.getEvent().getKey();
                        startI = next;
                    }
                }
                catch (Exception e)
                {
                    // Running off the end raises here; pushing startI past endI ends the walk.
                    startI = endI + 1;
                }

            }
            loc--;
            inmem.removeBlock(iloc,loc);
        }
        return ct;
    }

    /**
     * Removes matching holders one at a time. loc does not advance after a removal, because the
     * next holder shifts into it; a holder that does not match advances loc. A null filter purges
     * every holder in the range.
     */
    public synchronized int purgeEvents(long fromKey, long toKey, fFilter filter)
    {
        int ct = 0;
        long startI = getFirstStoredKey();
        long endI = getLastStoredKey();

        if (fromKey > startI)
            startI = fromKey;
        if (toKey < endI)
            endI = toKey;

        // Check for obvious.. no messages stored or in request
        if (endI < startI)
            return 0;
        long next;
        // Get the indexed holder
        fReliableEventHolder nbls = null;
        while ((nbls == null) && (startI <= endI))
        {
            nbls = (fReliableEventHolder) inmem.get(startI);
            if (nbls == null)
                startI++;
        }

        if (nbls != null)
        {

            int loc = inmem.findLocation(startI);
            boolean shouldPurge;
            fBaseEvent bev;
            while ((startI <= endI) && (inmem.size() >= loc))
            {
                // Make sure to update keys and notify memory
                bev = nbls.getEvent();

                shouldPurge = true;

                if (filter != null)
                    shouldPurge = filter.isMatch(bev);

                if (shouldPurge)
                {
					// del runs only when the index manager has interest or a dead-event listener
					// is set.
					if (myIndexManager != null && myIndexManager.hasInterest()
							|| myDeadEventListener != null)
					{
						del(nbls.getEvent());
					}
                    clearKey(nbls.getKey());
                    try
                    {
                        inmem.removeAt(loc);
                        ct++;
                        decrementMemoryUsage(nbls.getEvent());
                    }
                    catch (Exception e)
                    {
                        // A failed removal ends the walk; the holder's key has already been
                        // cleared.
                        startI = endI + 1;
                    }
                }
                else
                {
                    loc++;
                }
                // Reaching the end of inmem ends the loop by pushing startI past endI.
                if (loc < inmem.size())
                {
                    nbls = (fReliableEventHolder) inmem.elementAt(loc);
                }
                else
                {
                    nbls = null;
                    startI = endI + 1;
                }

                if (nbls != null)
                {
                    next = nbls.getEvent().getKey();
                    startI = next;
                }

            }
        }

        return ct;
    }
    
    /**
     * Gives the key of the holder just before msgid's position, or -1 when that index is below
     * zero; it is not synchronized.
     */
    public long getPreviousKey(long msgid)
    {
        int i = inmem.findLocation(msgid) - 1;
        if (i > -1)
        {
            fReliableEventHolder tmp = (fReliableEventHolder) inmem.elementAt(i);
            return tmp.getEvent().getKey();
        }
        else
            return -1;
    }
    
    public synchronized fBaseEvent getEvent(long id)
    {
        fReliableEventHolder tmp = (fReliableEventHolder) inmem.get(id);
        if (tmp == null)
            return null;
        // An expired holder found while auto-purge is on is purged on read. The listener is told
        // with the same key as start and end, and null is returned as if absent.
        if (myTTL > 0 && (tmp.getTime() + myTTL) < fTimer.getTicks()
                && myEnableAutoPurge)
        {
        	long startKey = id;
            purgeEvents(id);
            if (autoDelListener != null)
                autoDelListener.eventsDeletedByManagementTask(startKey, startKey);
        	
            return null;
        }
        return tmp.getEvent();
    }

    /**
     * Fills store from the first holder at or after startID, found through findNextNearest.
     * Returns the number of slots filled. Expired holders are skipped when TTL and auto-purge are
     * on, and skipped holders do not use up the array's length.
     */
    public synchronized int getEvents(long startID, Object[] store)
    {
        int iloc = 0;
        long startI = getFirstStoredKey();
        long endI = getLastStoredKey();
        if (startID > startI)
            startI = startID;
        // A start beyond the last stored key gives 0 without a search.
        if (startID > endI)
            return 0;
        // Get the indexed holder
        fReliableEventHolder nbls = null;
        while ((nbls == null) && (startI <= endI) && isActive)
        {
            try
            {
                iloc = inmem.findNextNearest(startI);
                if (iloc < inmem.size())
                {
                    nbls = (fReliableEventHolder) inmem.elementAt(iloc);
                }
                else
                {
                    startI = endI + 1;
                }
            }
            catch (Exception e)
            {
                fConstants.logger.log("Failed to getEvents[] " + startID);
                fConstants.logger.log(e);
            }
            // After a lookup exception nbls is still null, so the search retries with the next
            // key.
            if (nbls == null)
                startI++;
        }
        
        int storidx = 0;
        int length = store.length;
        if (nbls != null)
        {
            // Re-finds the holder's position from its key before copying in order.
            iloc = inmem.findLocation(nbls.getKey());
            for (int i = iloc; i < inmem.size() && storidx < length; i++)
            {
                fReliableEventHolder tmp = (fReliableEventHolder) inmem.elementAt(i);

                if (myTTL > 0)
                {
                    // Skip events that have expired, unless auto purge is disabled
                    if (tmp.getTime() + myTTL >= fTimer.getTicks()
                            || !myEnableAutoPurge)
                    {
                        store[storidx] = tmp.getEvent();
                        storidx++;
                    }
                }
                else
                {
                    store[storidx] = tmp.getEvent();
                    storidx++;
                }
            }
        }
        return storidx;
    }
    
    public long getEventTimeStored(long eid) throws fException
    {
        fReliableEventHolder bls;
        synchronized (this)
        {
            // Only the lookup is locked; an absent key gives 0.
            bls = (fReliableEventHolder) inmem.get(eid);
        }
        if (bls != null)
            return (bls.getTime());
        return 0;
    }
    
  
    public synchronized boolean containsEvent(long eid)
    {
        fReliableEventHolder tmp = (fReliableEventHolder) inmem.get(eid);
        return (tmp != null);
    }
 
    
    /**
     * Not synchronized; it reads inmem's current count.
     */
    public long size()
    {
        return inmem.size();
    }
    
    public long usedSpace()
    {
        // No disk space is counted; the key file is not included.
        return 0;
    }
    
    public void performSync() throws IOException{}
    
    public String getName()
    {
        return myFileName;
    }
    
    public void performMaintenance()
    {
    }
    
    public void performMaintenance(fMaintenanceListener listener)
    {
    }
    
    /**
     * Moves the key file to storeName. It closes the mapping and the file, deletes the old file,
     * opens storeName plus ".mem", writes the last key into the first slot, and recreates the
     * mapping if one existed. myFileName becomes storeName without the extension, and myResetCount
     * is left unchanged. Any exception is swallowed.
     */
    public void performMaintenance(String storeName)
    {
        if (storeName != null)
        {
            try
            {
                // Recorded before the close so the mapping can be rebuilt on the new file.
                boolean memUp = myMappedBuffer != null ? true : false;
                if (myFile != null)
                {
                    if (myMappedBuffer != null)
                    {
                        myMappedBuffer.close();
                    }
                    
                    myFile.close();
                    File f = new File(myFileName);
                    if (fFile.exists(f))
                    {
                        if (!f.delete())
                        {
                            fConstants.logger.debug("File " + f.toString()
                                    + " exists but unable to delete");
                        }
                    }
                    
                    myFileName = storeName;
                    myFile = fFile.openRandomAccessFile(myFileName
                            + fPersistentConstants.PERSISTED_STORE_FILE_EXTENSION, "rw");
                    myFile.write(writeNativeLong(getLastKey()));
                    if (memUp)
                    {
                        myMappedBuffer = new fMemoryMappedBuffer(myFileName,myFile, longSize * maxCount);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    public void performMaintenance(fEventModifier modifier)
    {
    }

    public void performMaintenance(String filename,fMaintenanceListener listener,fEventModifier modifier)
	{
	}
    public boolean supportCaching()
    {
        return false;
    }
    
    /**
     * Replaces the held event and resets its time, which restarts its TTL. Any failure, including
     * an absent key, is rethrown as fException.
     */
    public synchronized void updateEvent(fBaseEvent ev) throws fException
    {
        try
        {
            int loc = inmem.findLocation(ev.getKey());
            fReliableEventHolder wrapper = (fReliableEventHolder) inmem.elementAt(loc);
            wrapper.setEvent(ev);
            wrapper.setTime(fTimer.getTicks());
        }
        catch (Exception ex)
        {
            fException other = new fException("Event not found in store");
            throw other;
        }
    }
    
    public long getPercentFree()
    {
        return 0;
    }
    
    /**
     * Removes a single key. del runs before the key is cleared, and only when the index manager
     * has interest or a dead-event listener is set. Returns 1 if a holder was removed, else 0.
     */
    public synchronized int purgeEvents(long event)
    {
        fReliableEventHolder holder = (fReliableEventHolder) inmem.remove(event);
        
		// Operator precedence groups the two && terms first, so holder != null guards the whole
		// interest test.
		if ((myIndexManager != null && myIndexManager.hasInterest() || myDeadEventListener != null) && holder!=null)
		{
			fBaseEvent tmpe = holder.getEvent();
			if (tmpe!=null)
			{
				
				del(tmpe);
			}
		}
        
        if (holder != null)
        {
            clearKey(holder.getKey());
            fBaseEvent tmpe = holder.getEvent();
            if (tmpe!=null)
            {
                decrementMemoryUsage(tmpe);
            }
            return 1;
        }
        return 0;
    }
    
    /**
     * Like supportCaching, this reports no caching.
     */
    public boolean supportsCaching()
    {
        return false;
    }

    public boolean supportMemory()
    {
        return true;
    }
    
    public boolean supportDisk()
    {
        // Reports no disk support even though keys are written to the key file.
        return false;
    }
}
