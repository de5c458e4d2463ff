package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStoreImpl;

/**
 * Class fFilteredExclusiveIndexManager. Exclusive index over an fEventStore whose outstanding events are
 * those of the store that match a filter and are still outstanding on the base index.
 */
public class fFilteredExclusiveIndexManager extends fEventExclusiveIndexManager<PrimitiveLongQueue>
{
    /**
     * Maximum EID span copied from the store per updateOutstandingEvents call.
     */
    private final static long BATCH_SIZE = 100;
	private fFilter myFilter;
	private long processThresholdEID;
    private final fEventIndexManager myBaseIndex;
	private fEventManager myBaseManager;
	/**
	 * These fields have no initializers. openOrCreate assigns them during the superclass
	 * constructor, and an initializer would overwrite those values afterwards.
	 */
	private long lastProcessedEID;
	
	/**
	 * Constructs a new filtered exclusive index manager
	 * @param store the store the index belongs to
	 * @param name the name of this index
	 * @param filter the filter to determine if an event is added to the available queue
	 * @param baseIndex is the base index for this index which holds the entire available queue
	 * @param customTracer the tracer used by this index
	 */
	public fFilteredExclusiveIndexManager(fStoreImpl store, String name, fFilter filter, fEventIndexManager baseIndex, StoreLogger customTracer)
	{
		// Example: if the first stored key is 50, startEID is 49, so event 50 passes the eid >
		// startEID checks.
		super(store, name, store.getFirstEventKey() -1 /* start just before the first stored event so that it is included */,
		        filter, 4096, new fStoreIndexStatus(), false, customTracer);
		
        this.myBaseIndex = baseIndex;
	}
	
    @Override
    protected PrimitiveLongQueue openOrCreate(String name, fEventManager eventStore, long startEID, fFilter filter)
    {
    	// Called for both indexes. Only the outstanding one (eventStore non-null) is filled from
    	// the store, and the pending one starts empty.
    	SynchronizedPagedPrimitiveLongQueue queue = new SynchronizedPagedPrimitiveLongQueue(this.myBitSetSize);

    	if(eventStore != null)
    	{
    	    myBaseManager = myStore.getEventStore();
    	    myFilter = filter;
    	    //Only process up to this event and miss any events that are after this.
    	    processThresholdEID = myBaseManager.getLastKey();
                
    	    this.lastProcessedEID = -1;
    	    // Only the first batch is loaded here. The rest is loaded lazily by getNextAfter.
    	    updateOutstandingEvents(queue, this.startEID);
    	}
    	
        return queue;
    }

    @Override
    public long getNextAfter(long eid) {
        // Returns the next outstanding EID after eid that the base index still holds, or -1. It
        // loads further batches on demand.
        PrimitiveLongQueue eventFilteredList = this.myAvailableEvents;
        long myEid = eid;

        do  {
            myEid = eventFilteredList.nextFrom(myEid);

            //only if the filtering is done then no need for further filtering
            //Basically we process all events in this manager up to the processThresholdEID
            //Also if we have reached the end of the store then we can rely on the below and take this is as our final result.
            if (!this.hasReachedThresholdOrLastStoredEvent() && ((myEid < 0) || (myEid > processThresholdEID))) {
                int outstandingCountPreUpate = this.myAvailableEvents.size();

                //keep reading until stable or we have reached the threshold or we have reached the last stored event
                do {
                    updateOutstandingEvents(eventFilteredList, this.lastProcessedEID);
                } while (this.myAvailableEvents.size() == outstandingCountPreUpate && !this.hasReachedThresholdOrLastStoredEvent());
                // Searches again from the original eid, because newly loaded events may lie before
                // the earlier hit.
                myEid = eventFilteredList.nextFrom(eid);
            }
        }
        while (myEid != -1 &&!this.myBaseIndex.hasOutstandingEvent(myEid));

        return myEid;
    }

    private boolean hasReachedThresholdOrLastStoredEvent() {
        return this.lastProcessedEID >= processThresholdEID || this.lastProcessedEID >= this.myBaseManager.getLastStoredKey();
    }

    private void updateOutstandingEvents(PrimitiveLongQueue eventFilteredList, long startingEID)
    {
        // Example: start 200 gives end 300, capped at the threshold (for example 250).
        // lastProcessedEID becomes whatever copy returns.
        long endingEID = startingEID + BATCH_SIZE;
        if (endingEID > processThresholdEID){
            endingEID = processThresholdEID;
        }

        this.lastProcessedEID = myBaseManager.copy(eventFilteredList, this.myFilter, startingEID, endingEID);
    }

    @Override
	public int acknowledge(String uid)
    {
        int ret = 0;
        // uid must be registered on the base index. The count is the number of EIDs visited, not
        // the number actually removed.
        ConsumerDetails consumerDetails = this.myBaseIndex.getConsumerDetails(uid);
        PrimitiveLongIterator it = consumerDetails.getQueue().iterator();
        while(it.hasNext())
        {
            long eid = it.next();
            this.myAvailableEvents.clear(eid);
            ret++;
        }
        return ret;
    }

    @Override
	public int acknowledgeEvent(String uid, long eid)
    {
        int ret = 0;
        // Always returns 1, whether or not the EID was present.
        this.myAvailableEvents.clear(eid);
        ret++;
        return ret;
    }

    @Override
	public int acknowledgeEvents(String uid, long[] eids)
    {
        int ret = 0;
        for(long eid: eids)
        {
            this.myAvailableEvents.clear(eid);
            ret++;
        }
        return ret;
    }
    
    @Override
	public int acknowledgeUpToEvent(String uid, long eid)
    {
        int ret = 0;
        ConsumerDetails consumerDetails = this.myBaseIndex.getConsumerDetails(uid);
        PrimitiveLongIterator it = consumerDetails.getQueue().iterator();
        while(it.hasNext())
        {
            long cEid = it.next();
            // The walk stops at the first queued EID greater than eid.
            if(cEid > eid)
            {
                break;
            }
            this.myAvailableEvents.clear(cEid);
            ret++;
        }
        return ret;
    }

    /**
     * This index keeps no consumer, pending or rollback state, so these overrides do nothing and
     * return fixed values.
     */
    @Override
    public void clusterRecoveryWrite(PrimitiveLongQueueSerializer ser)
    {
    }

    @Override
    public void clusterRecoveryRead(PrimitiveLongQueueDeserialize deser)
    {
    }

    @Override
    public void register(String connectionId, boolean async, int windowSize, boolean autoAck)
    {
    }

    @Override
    public int rollback(String uid)
    {
        return 0;
    }

    @Override
    public int rollbackEvent(String uid, long eid)
    {
        return 0;
    }
    
    @Override
    public void rollbackEvent(long eid)
    {
    }
    
    @Override
    public void rollbackAllEvents()
    {
    }
    
    
    @Override
    public int rollbackEvents(String uid, long[] eids)
    {
        return 0;
    }
    
    @Override
    public int rollbackEventsStartingFrom(String uid, long startingEid)
    {
        return 0;
    }

    @Override
    public ClearConsumerResult clearConsumer(String uid)
    {
        return null;
    }
    @Override
    public ClearConsumerResult clearConsumer(String uid, boolean isMasterRealm)
    {
        return null;
    }
    
    @Override
    public long[] getPendingEidSequence(String consumerId, long fromEid, boolean isFrom)
    {
        return null;
    }


    @Override
    public long getUnAcknowledgeDepth()
    {
        return 0;
    }


    @Override
    public long getUnAcknowledgeDepth(String uid)
    {
        return 0;
    }

    @Override
    public boolean atMaxPending(String uid)
    {
        return false;
    }

    @Override
    public int getFreeEventSize(String consumerId)
    {
        return 0;
    }

    @Override
    public long allocateEvent(String uid, long eid, boolean eidFromC)
    {
        return 0;
    }

    @Override
    public long get(String consumerId, long eid)
    {
        return -1;
    }

    @Override
    public long getRedeliveryCount(long eid)
    {
        return 0;
    }
}
