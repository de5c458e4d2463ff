/*
 * Tracks, for one durable, which stored events still concern it, using two queues of event IDs:
 * outstanding events (the ".idx" queue, built from the event store beyond a start EID under a
 * filter) and pending events (the ".txn" queue). Store callbacks such as eventAdded, eventDeleted
 * and clear, plus acknowledgements, move IDs out of or between these queues. When
 * maintainPurgeReadyList is set, a purge-ready list gathers the IDs that neither queue holds.
 * Per-consumer details, keyed by channel ID, keep each consumer's own pending queue. Subclasses
 * choose how the queues are opened, and the constructor resumes the change monitor only after
 * every queue exists.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.storelogger.EventTraceLoggerContext;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class fEventExclusiveIndexManager. Maintains an exclusive index of events for a durable on an fEventStore.
 * Manages an exclusive list of outstanding and pending events.
 * The outstanding list is stored under the name ":durableName:.idx" and the pending list under ":durableName:.txn".
 */
public abstract class fEventExclusiveIndexManager<T extends PrimitiveLongQueue> extends fEventIndexManager 
{
	protected static final String CLASS_NAME = fEventExclusiveIndexManager.class.getSimpleName();
	protected static final String LOG_PREFIX = "StoreIndex> ";
	/**
	 * Keyed by channel or consumer ID. Insertion order is kept, so analyze and
	 * clearMasterRealmConsumer visit consumers in registration order, and the latter picks the
	 * first master realm consumer it finds.
	 */
	protected final LinkedHashMap<String, ConsumerDetails> myTransientLists;

	final int      myBitSetSize;
	final String   myName;
	protected final T myAvailableEvents;
	protected final T myPendingEvents;
	
	/**
	 * Events with an ID at or below this value are ignored by eventAdded and skipped by
	 * rebuildPurgeReadyList.
	 */
	final long startEID;
    protected final fStoreIndexStatus myStatus;
    /**
     * Filled only when maintainPurgeReadyList is true, although clearAll, close and
     * rebuildPurgeReadyList empty it in every case. getPurgeReadyList hands out this reference, so
     * the list is always cleared in place and never replaced.
     */
    protected final PrimitiveLongQueue purgeReadyList;
    /**
     * getAndSet lets only the first caller of close run the shutdown; later calls see true and
     * return.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private final IndexChangeMonitor myMonitor;
    protected final StoreLogger storeTraceLogger;
    protected final boolean maintainPurgeReadyList;
    
	fEventExclusiveIndexManager(fStore myStore, String name, long startEID, fFilter filter, int bitSetSize, 
	        fStoreIndexStatus status, boolean maintainPurgeReadyList, StoreLogger storeTraceLogger)
	{
		super(myStore);
		this.myName = name;
		this.storeTraceLogger = storeTraceLogger;
		myTransientLists = new LinkedHashMap<>();
		myBitSetSize = bitSetSize;
		myStatus = status;
		this.startEID = startEID;
		
		// openOrCreate is called from this constructor, so a subclass implementation runs before
		// that subclass's own field initialisers and before myMonitor and purgeReadyList are
		// assigned here.
		myAvailableEvents = openOrCreate(myName + ".idx", myStore.getEventStore(), startEID, filter);
		// Unlike the outstanding queue, the pending queue gets no event store, start EID or
		// filter.
		myPendingEvents = openOrCreate(myName + ".txn", null, -1, null);
		myMonitor = new IndexChangeMonitor(this, myStore.getEventStore(), filter);
		purgeReadyList = new SynchronizedPagedPrimitiveLongQueue(myBitSetSize);
		this.maintainPurgeReadyList = maintainPurgeReadyList;
		
		// Called last so the monitor is resumed only once both queues, the monitor itself and the
		// purge-ready list exist.
		resume();
	}

	protected abstract T openOrCreate(String name, fEventManager eventStore,
			long startEID, fFilter filter);

	@Override
	public String getName()
	{
		return myName;
	}
	
	@Override
	public void close()
	{
	    if (isClosed.getAndSet(true))
	    {
	        return;
	    }
		
	    purgeReadyList.clear(); 

	    myMonitor.close();

	    try
		{
	        // Close index files
			this.myPendingEvents.close();
			this.myAvailableEvents.close();
		}
		catch (IOException ex)
		{
			fBaseApplication.getApplication().fileOperationFailure(myName + " failed during close " + ex.getMessage());
		}
	    
		this.myTransientLists.clear();
	    super.close();
	}

	
	@Override
	public void destroy()
	{
		// Closing first means the queues are closed before their files are deleted; if close
		// already ran, the isClosed guard turns this call into a no-op.
		close();
		
		try
		{
	        // Delete index files
			this.myPendingEvents.delete();
			this.myAvailableEvents.delete();
		}
		catch (IOException ex)
		{
			fBaseApplication.getApplication().fileOperationFailure(myName + " failed during close " + ex.getMessage());
		}
		
		super.destroy();
	}
		
    /** {@inheritDoc} */
    @Override
	public long getLastAck()
    {
    	// An empty queue contributes Long.MAX_VALUE, so when both are empty the result is
    	// Long.MAX_VALUE. For example, an outstanding head of 105 and a pending head of 98 give
    	// min(104, 97) = 97, the highest ID below every unacknowledged event.
    	long oldeidOutstanding = Long.MAX_VALUE;
    	if (this.myAvailableEvents.size() != 0)
    	{
            oldeidOutstanding = this.myAvailableEvents.peek() - 1;
    	}
    	
    	long oldeidPendding = Long.MAX_VALUE;
    	if (this.myPendingEvents.size() != 0)
    	{
    		oldeidPendding = this.myPendingEvents.peek() - 1;
    	}

        return Math.min(oldeidOutstanding, oldeidPendding);
    }
	
	/** {@inheritDoc} */
	@Override
	public long getEventDepth()
    {        
        return this.myAvailableEvents.size();             
    }  
	
	/** {@inheritDoc} */
    @Override
	public String analyze()
    {
        // Stays null unless some consumer returns an analysis, so the method returns null when
        // nothing is reported.
        StringBuilder ret = null;
        for(Map.Entry<String, ConsumerDetails> listEntry : this.myTransientLists.entrySet())
        {
            ConsumerDetails cDetails = listEntry.getValue();
            String analysis = cDetails.analyze();
            if(analysis != null)
            {
                if(ret == null)
                {
                    ret = new StringBuilder();
                }
                String uid = listEntry.getKey();
                // The count appended is the size of the whole consumer map, not a count for this
                // ID.
                ret.append("Consumer ID:").append(uid).append(", Num of consumers:").append(this.myTransientLists.size()).append(". ").append(analysis).append("\n");
            }
        }
        if(ret != null)
        {
            return ret.toString();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
	public fFilter getFilter()
    {
        return this.myMonitor.getFilter();
    }
	
	/** {@inheritDoc} */
    @Override
	public void setFilter(fFilter filter)
    {
        this.myMonitor.setFilter(filter);
        
        // With a null filter the monitor is updated but the existing outstanding events are left
        // as they are.
        if (filter == null) return;
        
        long eid;
        PrimitiveLongIterator itit = this.myAvailableEvents.iterator();
        fEventManager evts = myStore.getEventStore();
        
        // Drop outstanding events that no longer exist or no longer match the new filter
        while (itit.hasNext()) 
        {
        	eid = itit.next();
        	fBaseEvent evt = evts.getEvent(eid);
        	// Events no longer in the store are dropped as well as those the new filter rejects.
        	if (evt == null || !filter.isMatch(evt))
        	{
        		// Removing through the iterator keeps the walk valid while entries are deleted.
        		itit.remove();
        		if (maintainPurgeReadyList) {
        		    this.purgeReadyList.add(eid);
        		}
        	}
        }
    }
	
	/** {@inheritDoc} */
    @Override
	public long getNextAvailable()
    {        
        return this.myAvailableEvents.peek();     
    }

    /** {@inheritDoc} */
    @Override
	public long getLength()
    {
        return this.myAvailableEvents.size();
    }

    /** {@inheritDoc} */
    @Override
	public boolean isEmpty()
    {
        return this.myAvailableEvents.isEmpty();        
    }
    
    /** {@inheritDoc}
	 * @see fEventIndexManager#hasOutstandingEvent(long)*/
    @Override
	public boolean hasOutstandingEvent(long eid)
    {
        return this.myAvailableEvents.contains(eid);
    }

    /** {@inheritDoc} */
    @Override
	public long getFirstKey()
    {
        return this.myAvailableEvents.peek();  
    }
    
    /** {@inheritDoc} */
    @Override
	public long getLastKey()
    {
        return this.myAvailableEvents.last();  
    }
    
    /** {@inheritDoc} */
    @Override
	public void clearAll()
    {
        clearAll(false);
    }

    @Override
	public void clearAll(boolean clearTransients)
    {
    	// The no-argument clearAll passes false, so registered consumers survive; only the queues
    	// and the purge-ready list are emptied.
    	this.myAvailableEvents.clear();
    	this.myPendingEvents.clear();
        this.purgeReadyList.clear();
    
        if (clearTransients)
        {
            this.myTransientLists.clear();
        }
        
        this.myStatus.setLastWrite(fTimer.currentTimeMillis());     
    }

    /** {@inheritDoc} */
    @Override
	public void clear(long firstEID, long lastEID)
    {
        long eid;
        // firstEID is cleared up front and nextFrom then supplies the following outstanding IDs.
        // The walk follows the outstanding queue only, so pending IDs are cleared only where they
        // appear in the outstanding queue too. For example, with outstanding {5,7,9,12},
        // clear(5,10) clears 5, 7 and 9 and stops at 12.
        this.myAvailableEvents.clear(firstEID);
        this.myPendingEvents.clear(firstEID);
        eid = this.myAvailableEvents.nextFrom(firstEID);
        
        // nextFrom returns -1 when no later ID exists, which ends the walk as surely as passing
        // lastEID does.
        while (eid != -1 && eid <= lastEID) 
        {
        	this.myAvailableEvents.clear(eid);
            this.myPendingEvents.clear(eid);
            
            if (maintainPurgeReadyList) {
                this.purgeReadyList.add(eid);
            }
            
            eid = this.myAvailableEvents.nextFrom(eid);     
        } 
        
        this.myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    
    @Override
	public boolean remove(long eid)
    {
        if (this.maintainPurgeReadyList)
        {
            // Clearing an ID that the purge-ready list doesn't hold is harmless. The result
            // reports the outcome of clearing the outstanding queue only.
            this.purgeReadyList.clear(eid); //safe way to ensure it is removed.
        }
        
        return this.myAvailableEvents.clear(eid);
    }
    
    @Override
	public void eventAdded(long eid, boolean addToOutboundQueue)
    {   
        // Ignore events at or before the start EID of this index
        if (eid <= startEID)
        {
            return;
        }

        if (addToOutboundQueue)
        {   
            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace(LOG_PREFIX + "Adding event on " + myName + ". " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);                
            }
            
            // Add to interest queue
            this.myAvailableEvents.add(eid);
            
            this.myStatus.setLastWrite(fTimer.currentTimeMillis());
            
        }
        else
        {
            // An event not bound for the outbound queue concerns nothing in this index, so it
            // becomes purge-ready at once.
            if (maintainPurgeReadyList) {
                this.purgeReadyList.add(eid);
            }
        }        
    }
    
    @Override
	public void eventDeleted(long eid)
    {
        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace(LOG_PREFIX + "Deleting event from " + myName + ". " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);            
        }
        
        // A deleted event leaves all three lists, so it cannot be delivered or purged again.
        if (maintainPurgeReadyList) {
            this.purgeReadyList.clear(eid);
        }
        
        this.myAvailableEvents.clear(eid);        
        this.myPendingEvents.clear(eid);
        this.myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    
    @Override
	public ClearConsumerResult clearMasterRealmConsumer()
    {
        String uid = null;
        for(Map.Entry<String, ConsumerDetails> entry : this.myTransientLists.entrySet())
        {
            ConsumerDetails cd = entry.getValue();
            // The loop stops at the first match in registration order; the method returns null
            // when no consumer is master realm.
            if(cd.isMasterRealmConsumer())
            {
                uid = entry.getKey();
                break;
            }
        }
        if(uid != null)
        {
            return this.clearConsumer(uid, true);
        }
        return null;
    }
    
    /** {@inheritDoc} */   
    @Override
	public String getConsumerIdByEID(long eid, List<String> purgeReadyConsumerIds)
    {         
        // Returns the first ID, in the order of purgeReadyConsumerIds, whose consumer queue holds
        // eid. IDs with no registered consumer are skipped.
        for(String cId: purgeReadyConsumerIds) 
        {
            ConsumerDetails cd = this.myTransientLists.get(cId);
            if( cd != null )
            {
                if(cd.getQueue().contains(eid))
                {
                    return cId;
                }
            }
        }        
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
	public fStoreIndexStatus getStatus()
    {
        Iterator it = this.myStatus.getConnectionIterator();
        while(it.hasNext())
        {
            // Only connections with a registered consumer have their transaction depth refreshed;
            // the others keep their previous value.
            fStoreIndexConnectionStatus str = (fStoreIndexConnectionStatus) it.next();
            ConsumerDetails cd = this.myTransientLists.get(str.getUniqueID());
            if(cd != null)
            {
                str.setTransactionDepth(this.myTransientLists.get(str.getUniqueID()).getPendingEventsSize());
            }
        }
        return this.myStatus;
    }
    
    /** {@inheritDoc} */
    @Override
	public PrimitiveLongQueue getPendingIndex(String channelId)
    {
        final ConsumerDetails cd = this.myTransientLists.get(channelId);
        if(cd != null)
        {
            return cd.pendingEvents();
        }
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
	public ConsumerDetails getConsumerDetails(String clientId)
    {
        return this.myTransientLists.get(clientId);
    }
    
    /** {@inheritDoc} */
	@Override
	public void acknowledgeEvent(long eid)
	{
	    // The event moves from pending to purge-ready; the outstanding queue is not touched.
	    this.myPendingEvents.clear(eid);
		if (maintainPurgeReadyList)
	        this.purgeReadyList.add(eid);
	}
	
	/** {@inheritDoc} */
    @Override
	public void rebuildVolatileList(String channelId)
	{
	    // Register the master realm consumer with the current pending events
		PrimitiveLongQueue txnReadyIndex = new PagedPrimitiveLongQueue(this.myBitSetSize);
        // The consumer's queue is a fresh copy of every current pending event, so events that were
        // pending when the list was rebuilt stay assigned to the master realm consumer.
        final ConsumerDetails details = new ConsumerDetails(myStatus.addConnection(channelId, true, -1), txnReadyIndex, -1, false, true);
		txnReadyIndex.addAll(this.myPendingEvents);
		this.myTransientLists.put(channelId, details);
		
        if (fConstants.logger.isInfoEnabled())
        {       
            fConstants.logger.info(LOG_PREFIX + this.myName + " Registered master realm consumer " + channelId
                    + ", async: " + true + ", windowSize: " + details.getWindowSize()
                    + ", autoAck: " + details.isAutoAck());
        }
		
		// Rebuilt after registration because purge readiness depends on the current outstanding
		// and pending contents.
		this.rebuildPurgeReadyList();
		
		if(storeTraceLogger.isTraceEnabled())
		{
		    storeTraceLogger.trace("Volatile index rebuilt. Consumer details list size=" + this.myTransientLists.size(), CLASS_NAME);
		}
	}

    @Override
    public void pause()
    {
        myMonitor.pause();
    }

    @Override
    public void resume()
    {
        myMonitor.resume();
    }

	protected void rebuildPurgeReadyList() {
		//clear the current list, but object must stay the same
        this.purgeReadyList.clear();
        
        if (!maintainPurgeReadyList) {
        	return;
        }
               
        long startTime = fTimer.currentTimeMillis();
            
        long eid = -1;
        // try-with-resources closes the store iterator even if the scan throws.
        try (fEventIterator itit = myStore.getEventIterator()) {
            for (int eIdx = 0; eIdx < itit.size(); eIdx++)
            {
               eid = itit.keyAt(eIdx);
			   // An ID is purge-ready when it is above startEID and neither queue holds it. For
			   // example, with stored IDs 3 to 6, startEID 3, outstanding {5} and pending {6},
			   // only 4 is added.
			   if (eid > startEID) {
                   if (!this.myAvailableEvents.contains(eid) && !this.myPendingEvents.contains(eid))
                      this.purgeReadyList.add(eid);
				   }
            }
		}
        
        long duration = fTimer.currentTimeMillis() - startTime;
        // A rebuild that takes longer than one second is reported at WARN instead of INFO.
        fLogLevel level = duration > 1000 ? fLogLevel.WARN : fLogLevel.INFO;
        
        if (fConstants.logger.canLog(level)) {
                fConstants.logger.report(level, "StoreIndex>Purge Ready List rebuilt for durable:" + this.myName 
            		+ ". Size: " + this.purgeReadyList.size() + " First EID: " + this.purgeReadyList.peek()
            		+ ", Last EID:" + this.purgeReadyList.last() + ". Took: " + duration);
        }
	}
	
	@Override
	public PrimitiveLongQueue getPurgeReadyList()
	{
		return this.purgeReadyList;
	}
	
	@Override
	public String toString()
	{
		// Consumer details follow the outstanding and transaction lines, each prefixed with a tab.
		StringBuilder sb = new StringBuilder("Outstanding:").append(this.myAvailableEvents.toString()).append("\n");
		sb.append("Transaction:").append(this.myPendingEvents.toString());
		
		for(ConsumerDetails c : this.myTransientLists.values())
		{
			sb.append("\t").append(c.toString()).append("\n");
		}
		
		
		return sb.toString();
	}
}
