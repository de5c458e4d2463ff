/*
 * Provides the shared base for an event store: it keeps an ordered in-memory index of event
 * holders keyed by a long event id, and subclasses supply storage, lookup, purge and maintenance.
 * State shared across methods is the index `inmem`, the key counter `lastKey`, the heap usage
 * counters and the registered listeners. Subclasses call `add` and `del` as events enter and
 * leave, and these fan out to the index manager, the monitor and the change listeners. Scans such
 * as `getEvents(fFilter)` and `copy` walk index positions and fetch each event through the
 * abstract `getEvent`. Static helpers register files with `fFile` before mapping or unmapping, and
 * encode longs and ints most significant byte first.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fAutoDeleteEventListener;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMappedMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class fEventManager implements fMemoryUser, Closeable
{
    protected final fBaseEventFactory myFactory;
    /**
     * Null when the manager is built with a `startSize` of zero or less; the size queries then
     * report 0, or only the tracked heap usage.
     */
    protected SynchronizedSkipList<fBaseEventHolder> inmem;
    
    /**
     * Filled by `del` only when a purge listener is set and the removal is not a rollback; nothing
     * in this class drains it, so consumers take events through `getDeadEventQueue`.
     */
    protected final ConcurrentLinkedQueue<fBaseEvent> myDeadEventList;
    /**
     * Cleared by `close`; both loops in `getEvents(fFilter)` test it, so a scan that is running
     * stops early once the manager closes.
     */
    protected boolean isActive = true;
    protected volatile boolean myEnableAutoPurge = true;
    protected boolean IOClosed = false; 
    /**
     * -1 marks the value as unset; `getNoEvents` enforces capacity only when it is positive.
     */
    protected long myTTL = -1;
    /**
     * When auto-purge is on, `getFirstStoredKey` rewrites a negative value here to 0.
     */
    protected long myCapacity = -1;
    protected fPurgeListener myDeadEventListener = null;
    protected final fIndexManagement myIndexManager;
    protected final ArrayList<fStoreChangeListener> myChangeListener;
    /**
     * Heap estimate summed over events passed to `incrementMemoryUsage` minus those passed to
     * `decrementMemoryUsage`; neither method locks, so callers must serialise updates.
     */
    private long myStoreMemoryUsages = 0;
    private long myOnHeapEvents = 0;
    private final fFileSyncManager mySyncManager;
    private fStoreMonitor myMonitor = null;
    protected fAutoDeleteEventListener autoDelListener;

    /**
     * Starts at -1, so the first `getNextKey` returns 0; it is also the fallback answer of
     * `getFirstStoredKey` and `getLastStoredKey` when the index is empty.
     */
    private CacheLinePadAtomicLong lastKey = new CacheLinePadAtomicLong(-1);
    
    public fEventManager(int startSize, fBaseEventFactory myFactory, boolean isSynchronous)
    {
        this(startSize,myFactory,isSynchronous,null);
    }
    /**
     * `manager` may be null, and every use of `myIndexManager` checks for it.
     */
    public fEventManager(int startSize, fBaseEventFactory myFactory, boolean isSynchronous, fIndexManagement manager)
    {
        if ( startSize > 0 )
        {
            inmem = new SynchronizedSkipList<fBaseEventHolder>(startSize);
        }
        this.myFactory = myFactory;
        // `fFileSyncManager` receives `this` before `myChangeListener`, `myIndexManager` and
        // `myDeadEventList` are assigned, so those fields are still null if it reads them while
        // being built.
        mySyncManager = new fFileSyncManager(this);
        mySyncManager.setSyncFlag(isSynchronous);
        myChangeListener = new ArrayList<fStoreChangeListener>();
        this.myIndexManager = manager;
        this.myDeadEventList = new ConcurrentLinkedQueue<fBaseEvent>();
    }
    
    /**
     * Marks the manager inactive before closing the sync manager, so scans see the flag first;
     * `IOClosed` is left unchanged.
     */
    public void close()
    {
        isActive = false;
        mySyncManager.close();
    }
    public void setAutoDelEventListener( fAutoDeleteEventListener l )
    {
        this.autoDelListener = l;
    }
    /**
     * Duplicate registrations are ignored; `contains` compares with `equals`.
     */
    public synchronized void addStoreListener( fStoreChangeListener listener )
    {
        if ( !myChangeListener.contains(listener) )
            myChangeListener.add(listener);
    }
    public synchronized void delStoreListener( fStoreChangeListener listener )
    {
        myChangeListener.remove(listener);
    }
    public fFileSyncManager getSyncManager()
    {
        return mySyncManager;
    }
    /**
     * Estimates the footprint as holder count times the subclass per-holder estimate plus the
     * tracked heap usage, for example 1000 holders at 64 bytes plus 5000 gives 69000.
     */
    public synchronized long getStoreSize()
    {
        if ( inmem != null )
            return (inmem.size()*eventHolderSizeEstimate()) + myStoreMemoryUsages;
        return myStoreMemoryUsages;
    }
    protected abstract long eventHolderSizeEstimate();
    public void syncStream() throws IOException
    {
        mySyncManager.syncStream();
    }
    public synchronized void forceSync() throws IOException
    {
        mySyncManager.performSync();
    }
    public void setTTL( long aVal )
    {
        myTTL = aVal;
    }
    public synchronized void setCapacity( long aCapacity )
    {
        myCapacity = aCapacity;
    }
    public long getTTL()
    {
        return myTTL;
    }
    public synchronized long getCapacity()
    {
        return myCapacity;
    }
    public boolean isActive()
    {
        return isActive;
    }
    public long getSize()
    {
        if ( inmem != null )
            return inmem.size();
        return 0;
    }
    
    public abstract boolean supportMemory();
    public boolean supportCaching()
    {
        return true;
    }
    public void validate()
    {
        
    }
    
    public abstract boolean supportDisk();
    
    public Queue<fBaseEvent> getDeadEventQueue()
    {
        return myDeadEventList;
    }
    
    /**
     * Shrinks the index storage first, then returns whatever count the subclass reports from
     * releasing its own space.
     */
    public synchronized int releaseMemory( boolean flush )
    {
        if ( inmem != null )
            inmem.trimToSize();
        return releaseStoreSpace(flush);
    }
    protected abstract int releaseStoreSpace( boolean flush );
    public abstract void performMaintenance();
    public abstract void performMaintenance( fMaintenanceListener aListener );
    public abstract void performMaintenance( String regionMap );
    public abstract void performMaintenance(fEventModifier m);
    public abstract void performMaintenance( String regionMap, fMaintenanceListener aListener, fEventModifier m );
    public abstract boolean putEvent(fBaseEvent e);
    public SynchronizedSkipList<fBaseEventHolder> getIndex()
    {
        return inmem;
    }
    public void setAutoPurge( boolean enable )
    {
        myEnableAutoPurge = enable;
    }
    public abstract int purgeEvents( long lasteid );
    public abstract int purgeEvents( long firsteid, long lasteid );
    public abstract int purgeEvents( long firsteid, long lasteid, boolean singleTxn );
    public abstract int purgeEvents( long firsteid, long lasteid, fFilter m );
    
    public abstract fBaseEvent getEvent(long eid);
    public synchronized boolean isIOClosed()
    {
        return IOClosed;
    }
    public abstract int getEvents(long eid, Object[] events);
    public abstract long getEventTimeStored( long eid ) throws fException;
    public abstract boolean containsEvent(long eid);
    public abstract void updateEventId() throws IOException;
    public abstract long getPreviousKey( long fread );
    public abstract long getPercentFree();
    public abstract long size();
    public abstract void checkCapacity( long aMax );
    public abstract long maintainCache(long ttl);
    public abstract long checkTTL( long maxAge );
    public abstract String getName();
    public abstract long usedSpace();
    public abstract void performSync() throws IOException;
    public boolean supportSyncOps()
    {
        return false;
    }
    
    public void addPurgeListener( fPurgeListener listener )
    {
        myDeadEventListener = listener;
    }
    
    public synchronized void addMonitor( fStoreMonitor aMonitor )
    {
        myMonitor = aMonitor;
    }
    
    /**
     * Replaces an existing event by purging its key and then storing the new one, with both steps
     * under this manager's lock; a key that is not present raises `fException` and stores nothing.
     */
    public synchronized void updateEvent( fBaseEvent e ) throws fException
    {
        if ( containsEvent(e.getKey()) )
        {
            purgeEvents(e.getKey());
            putEvent(e);
        }
        else
        {
        	throw new fException("Event not found in store");
        }
    }
    
    /**
     * Unlike `updateEvent`, this does not check that the key exists: it purges the single-key
     * range and stores the event, with both steps held under the same lock.
     */
    public synchronized void atomicSwapEvent( fBaseEvent event, long key )
    {
        purgeEvents(key, key);
        putEvent(event);
    }
    
    public float getCacheHitRatio()
    {
        return 100F;
    }
    
    /**
     * Enforces capacity before reporting a count: with capacity 100 and 120 holders,
     * `checkCapacity(100)` runs first and the size is then read again.
     */
    public synchronized long getNoEvents()
    {
        if ( inmem != null )
        {
            if ( inmem.size() > getCapacity() && getCapacity() > 0 )
                checkCapacity(getCapacity());
            return inmem.size();
        }
        return 0;
    }
    
    public synchronized long getOnHeapEvents()
    {
        return myOnHeapEvents;
    }
        
    /**
     * Runs in two phases under the lock. First it finds the first holder at or after the first
     * stored key. Then it walks index positions from that holder, fetching each event and keeping
     * those the filter matches. It returns null rather than an empty array when the index is empty
     * or nothing matches.
     */
    public fBaseEvent[] getEvents( fFilter aFilter )
    {
        synchronized(this)
        {
            if ( inmem == null || inmem.size() <= 0 )
                return null;
            long fread = getFirstStoredKey();
            long lread = getLastStoredKey();
            if ( lread < fread )
                return null;
                
            fBaseEventHolder h = null;
            // When the exact key is missing, the next nearest position is tried; if that gives no
            // holder, the key advances by one, so a sparse range may take many steps.
            while ( h == null && fread <= lread && isActive )
            {
                h = inmem.get(fread);
                if ( h == null )
                {
                        try
                        {
                            int k = inmem.findNextNearest(fread);
                            // Position 0 and any position at or beyond the size are not accepted
                            // here, so that case falls back to incrementing the key.
                            if ( k > 0 && k < inmem.size() )
                                h = inmem.elementAt(k);
                        }
                        catch(Exception e)
                        {
                            fConstants.logger.warn(e);
                        }
                        if ( h != null )
                            fread = h.getKey();
                        else
                            fread++;
                        
                        continue;
                }
            }
            if ( h != null )
            {
                ArrayList<fBaseEvent> rc = new ArrayList<fBaseEvent>();
                // From here on the walk is driven by index position; `fread` only tracks the key
                // so the loop can stop after `lread`.
                int myRtn = inmem.findLocation(h.getKey());
                while (fread <= lread && inmem.size() >= myRtn && isActive)
                {
                    // Events the subclass can no longer return (null) are skipped without calling
                    // the filter.
                    fBaseEvent evt = getEvent(h.getKey());
                    boolean doMatch = false;
                    if ( evt != null )
                        doMatch = aFilter.isMatch(evt);
                    if ( doMatch )
                    {
                        rc.add(evt);
                    }
                    myRtn++;
                    if ( myRtn < inmem.size() )
                    {
                        h = inmem.elementAt(myRtn);
                        if ( h != null )
                            fread = h.getKey();
                    }
                    else
                    {
                        // Pushing `fread` past `lread` ends the loop once the last position has
                        // been visited.
                        fread = lread+1;
                        continue;
                    }
                }
                if ( rc.size() > 0 )
                {
                    fBaseEvent rc2[] = new fBaseEvent[rc.size()];
                    rc.toArray(rc2);
                    return rc2;
                }
            }
        }
        return null;
    }
    /**
     * Keys are handed out in sequence, one greater than the previous key; a value set through
     * `setLastEID` moves the sequence.
     */
    public synchronized long getNextKey()
    {
        return lastKey.incrementAndGet();
    }
    public long getLastKey()
    {
        return lastKey.get();
    }
    /**
     * Changes only the in-memory counter; `setLastEID` also calls `updateEventId` so the subclass
     * can record the change.
     */
    protected void setLastEIDMemoryOnly( long toLast )
    {
        lastKey.getAndSet( toLast );
    }
    public synchronized void setLastEID(long toLast) throws IOException
    {
        // An unchanged value skips the `updateEventId` call.
        if (lastKey.get() != toLast)
        {
            setLastEIDMemoryOnly(toLast);
            updateEventId();
        }
    }
    
    /**
     * Purges from `getFirstStoredKey` to the last key, so when auto-purge is on and the store is
     * over capacity, the older entries that method skips are not part of this range.
     */
    public synchronized void purgeAll()
    {
        if ( inmem == null || inmem.size() == 0 )
            return;
        
        long fread = getFirstStoredKey();
        long lread = getLastStoredKey();
        purgeEvents(fread,lread);
    }
    
    /**
     * With auto-purge on and the store over capacity, the start moves past entries due for
     * purging. For example, capacity 100 and 150 holders give position 150 - 100 - 1 = 49. Any
     * failure is logged and the method falls back to `lastKey`.
     */
    public synchronized long getFirstStoredKey()
    {
        try
        {
            if ( inmem != null && inmem.size() > 0 )
            {
                int firstStored = 0;
                if ( myEnableAutoPurge )
                {
                    if ( myCapacity < 0 )
                        myCapacity = 0;
                    // When over capacity, skip the events that will be purged
                    if ( myCapacity != 0 && myCapacity < inmem.size() )
                        firstStored = (int) (inmem.size() - myCapacity) - 1;
                }
                fBaseEventHolder h = inmem.elementAt(firstStored);
                if ( h != null )
                    return h.getKey();
            }
        }
        catch(Exception e)
        {
            fConstants.logger.error(e);
        }
        return lastKey.get();
    }
    
    /**
     * Returns the key of the highest position in the index, or `lastKey` when the index is empty,
     * the holder is null or the lookup fails.
     */
    public synchronized long getLastStoredKey()
    {
        try
        {
            if ( inmem != null && inmem.size() > 0 )
            {
                fBaseEventHolder h = inmem.elementAt(inmem.size()-1);
                if ( h != null )
                    return h.getKey();
            }
        }
        catch(Exception e)
        {
            fConstants.logger.error(e);
        }
        return lastKey.get();
    }
    
    /**
     * Notifies the index manager, then the monitor, then each change listener, in registration
     * order; the listener list is iterated without a lock.
     */
    protected void add( fBaseEvent h )
    {
        if ( myIndexManager != null )
            myIndexManager.add(this, h);
        if ( myMonitor != null )
            myMonitor.eventAdded();
        for( fStoreChangeListener c : myChangeListener )
            c.add(h);
    }
    
    /**
     * True when either a purge listener or an index manager with interest wants to learn of
     * removals.
     */
    protected boolean hasDeleteInterest()
    {
        return myDeadEventListener != null || (myIndexManager != null && myIndexManager.hasInterest());
    }
    
    /**
     * Defaults to rollback, so the event is not queued for the purge listener.
     */
    protected boolean del( fBaseEvent h )
    {
        return del(h,true);
    }
    
    /**
     * Always returns true. Only a non-rollback removal with a purge listener set adds the event to
     * the dead event queue.
     */
    protected boolean del( fBaseEvent h, boolean rollback )
    {
        boolean rc = true;
        if ( myIndexManager != null )
        {
            myIndexManager.del(this, h);
        }
        if ( myDeadEventListener != null && rollback == false )
            myDeadEventList.add(h);
        if ( myMonitor != null )
            myMonitor.eventRemoved();
        return rc;
    }
    
    /**
     * Tells change listeners only; the index manager and monitor are not involved.
     */
    protected void clearAllKeys()
    {
        for( fStoreChangeListener c : myChangeListener )
            c.delAll();
    }
    
    protected void clearKey( long key )
    {
        for( fStoreChangeListener c : myChangeListener )
            c.del(key);
    }
       
    /**
     * The `disk` flag is not used at this level; only the index manager is destroyed.
     */
    public void destroy( boolean disk)
    {
        if( myIndexManager != null )
            myIndexManager.destroy();
    }

    /**
     * `fFile` is told the file is being unmapped before the memory manager releases the buffer.
     */
    public static void unmap( String filename, RandomAccessFile r, MappedByteBuffer bb)
    {
        fFile.unmappingFile(filename);
        fMappedMemoryManager.getInstance().unmap(filename,r,bb);
    }
    
    /**
     * Maps with a default size of 8.
     */
    protected static MappedByteBuffer map( String filename, RandomAccessFile r )
    {
        return map(filename, r, 8);
    }
    
    public static MappedByteBuffer map( String filename, RandomAccessFile r, int size )
    {
        fFile.mappingFile(filename);
        return fMappedMemoryManager.getInstance().map( filename, r, size);
    }
    
    public static MappedByteBuffer map( String filename, RandomAccessFile r, int size, int perm )
    {
        fFile.mappingFile(filename);
        return fMappedMemoryManager.getInstance().map( filename, r, size, perm);
    }
    
    /**
     * Ends the process with status 1 only when the message exactly equals the device-not-ready
     * text; any other `IOException` returns without effect.
     */
    public static void checkIOException( IOException e )
    {
        String message = e.getMessage();
        if ( "The device is not ready".equals(message) )
        {
            System.out.println("Fatal I/O Error> Unable to continue, exiting, please consult with Software AG support");
            System.exit(1);
        }
    }
    
    /**
     * Creates the parent directory chain of `target`; a path with no separator returns at once. An
     * error is logged only when `mkdirs` fails, the directory does not exist and it is not a
     * directory.
     */
    protected static void makeDirectories( File target ) throws IOException
    {
        String path = target.getAbsolutePath();
        int pos = path.lastIndexOf(File.separatorChar);
        if (pos == -1)
            return;
        String dir = path.substring(0, pos);
        File file = new File(dir);
        if (!file.mkdirs() && !file.exists())
        {
            if (!file.isDirectory())
                fConstants.logger.error("Unable to create directory path " + dir);
        }
    }
    
    /**
     * Writes the most significant byte first: 0x0102 becomes {0,0,0,0,0,0,1,2}.
     */
    protected static byte[] writeNativeLong(long v)
    {
        final byte[] writeBuffer = new byte[8];
        writeBuffer[0] = (byte) ((v >>> 56) & 0xFF);
        writeBuffer[1] = (byte) ((v >>> 48) & 0xFF);
        writeBuffer[2] = (byte) ((v >>> 40) & 0xFF);
        writeBuffer[3] = (byte) ((v >>> 32) & 0xFF);
        writeBuffer[4] = (byte) ((v >>> 24) & 0xFF);
        writeBuffer[5] = (byte) ((v >>> 16) & 0xFF);
        writeBuffer[6] = (byte) ((v >>> 8) & 0xFF);
        writeBuffer[7] = (byte) ((v >>> 0) & 0xFF);
        return writeBuffer;
    }
    
    protected static byte[] writeNativeInt(int v)
    {
        final byte[] writeBuffer = new byte[4];
        writeBuffer[0] = (byte) ((v >>> 24) & 0xFF);
        writeBuffer[1] = (byte) ((v >>> 16) & 0xFF);
        writeBuffer[2] = (byte) ((v >>> 8) & 0xFF);
        writeBuffer[3] = (byte) ((v >>> 0) & 0xFF);
        return writeBuffer;
    }
    
    /**
     * Reverses `writeNativeLong` and needs at least 8 bytes; masking with 0xFFL keeps negative
     * bytes from sign-extending across higher bits.
     */
    protected static long readNativeLong(byte b[])
	{
		long localLong = 0x00L;
		localLong |= (b[0] & 0xFFL) << 56;
		localLong |= (b[1] & 0xFFL) << 48;
		localLong |= (b[2] & 0xFFL) << 40;
		localLong |= (b[3] & 0xFFL) << 32;
		localLong |= (b[4] & 0xFFL) << 24;
		localLong |= (b[5] & 0xFFL) << 16;
		localLong |= (b[6] & 0xFFL) << 8;
		localLong |= (b[7] & 0xFFL);
		return localLong;
	}
    
    /**
     * Null events are ignored, so the count and byte total stay in step.
     */
    protected void incrementMemoryUsage( fBaseEvent h )
    {
        if ( h != null )
        {
            myStoreMemoryUsages += h.getHeapUsageEstimate();
            myOnHeapEvents++;
        }
    }
    
    protected void decrementMemoryUsage( fBaseEvent h )
    {
        if ( h != null )
        {
            myStoreMemoryUsages -= h.getHeapUsageEstimate();
            myOnHeapEvents--;
        }
    }
    
    protected void resetMemoryUsage()
    {
        myStoreMemoryUsages =0;
        myOnHeapEvents=0;
    }
    
    @Override
    public long getMemoryUsage()
    {
        return myStoreMemoryUsages;
    }
    /**
     * Starts at the previous nearest position, clamped to 0, and adds every stored id strictly
     * greater than `start` whose event exists and passes the filter; a null filter matches all.
     * The return value is the target's total size, including ids it already held.
     */
    public synchronized int copy( PrimitiveLongQueue target, fFilter myFilter, long start )
    {
        int pos = inmem.findPreviousNearest(start);
        if ( pos < 0 )
            pos = 0;
        for( int i = pos; i < inmem.size(); i++ )
        {
            long ID = inmem.elementAt(i).getKey();
            if ( ID > start )
            {
                fBaseEvent evt = getEvent(ID);
                if ( evt != null && (myFilter == null || myFilter.isMatch(evt)) )
                    target.add(ID);
            }
        }
        return target.size();
    }
    /**
     * Adds matching ids in (from, to] and returns where the walk ended. It returns -1 when `from`
     * is not below `to`, and `getLastKey` when the index is empty. Meeting a key past `to` returns
     * `to`, for example keys 7, 9, 12 with `to` 10 return 10; otherwise it returns the last key
     * examined.
     */
    public synchronized long copy( PrimitiveLongQueue target, fFilter myFilter, long from, long to )
    {
        long last = -1;
        if ( from >= to )
            return last;
    
        if ( inmem.size() == 0 )
            return getLastKey();
        
        int pos = inmem.findLocation(from);
        for( int i = pos+1; i < inmem.size(); i++ )
        {
            last = inmem.elementAt(i).getKey();
            if ( last > to )
            {
                last = to;
                break;
            }
            if ( last > from )
            {
                fBaseEvent evt = getEvent(last);
                if ( evt != null && (myFilter == null || myFilter.isMatch(evt)) )
                    target.add(last);
            }
        }
        return last;
    }
    /**
     * Defaults to false; subclasses override this to let events bypass the TTL.
     */
    public boolean eventCanOverrideTTL()
    {
        return false;
    }
    
}
