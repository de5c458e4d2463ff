package com.zalvavio.foundation.store;

import com.zalvavio.foundation.Analyzable;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueueSerialize;
import com.zalvavio.foundation.store.index.ClearConsumerResult;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;

/**
 * Per-store index of event allocation and acknowledgement state for consumers. Instances are
 * registered with the store, and close and destroy take them off it.
 */
public abstract class fEventIndexManager implements Closeable,Analyzable
{
    /**
     * Both constants are -1, so a -1 result cannot tell "out of range" apart from "at the start of
     * the index".
     */
    public final static long OUT_OF_RANGE = -1;
    public final static long INDEX_BEGINNING = -1;
    protected final fStore myStore;
    
    /**
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()
    {
        // Closing only takes this manager off its store; subclasses that hold other resources must
        // override.
        myStore.remove(this);
    }

    /**
     *  Destroy event index and clean up external resources
     */
    public void destroy()
    {
        // Same effect as close() at this level; subclasses override it to free external resources
        // as well.
        myStore.remove(this);
    }

    /**
     * Returns the name of this event index manager.
     */
    public abstract String getName();

    /**
     * Allocates the given event to the connection presented.
     *
     * @param eid to allocate to the consumer
     */
    public abstract long allocateEvent(String connectionName, long eid, boolean isRedelivery);

    public abstract int acknowledge(String connectionID);

    /**
     * Acks an event against the given connection
     */
    public abstract int acknowledgeEvent(String conn, long eid);

    /**
     * Acks an array of events against the given connection
     */
    public abstract int acknowledgeEvents(String conn, long[] eids);

    /**
     * Acknowledges all events PRIOR to the timestamp presented, including, possibly, 
     * the timestamp specified.
     */
    public abstract int acknowledgeUpToEvent(String connectionName, long timestamp);

    /**
     * Indicates that a particular consumers unacked objects has increased to or over
     * the size of its maximum window.
     */
    public abstract boolean atMaxPending(String connectionName);

    /**
     * The number of events that have been added to the event store.
     */
    public abstract long getEventDepth();

    /**
     * The maximum number of items that could possibly be unacknowledged
     *
     * @return long
     */
    public abstract long getUnAcknowledgeDepth();

    public abstract long getUnAcknowledgeDepth(String consumer);
    
    /**
     * Gets the last acknowledged position in the event store.
     *
     * @return the last acknowledged index position (iteration) in the store
     */
    public abstract long getLastAck();

    /**
     * Returns the iteration at the given ordinal position for the specified consumer.
     *
     * @param consumer name
     * @param seq ordinal position into the unacknowledged consumers space that we are interested
     */
    public abstract long get(String consumer, long seq);

    public abstract String getConsumerIdByEID(long eid, List<String> acls);

    /**
     * Gets the next available unacknowledged iteration in the event store.
     *
     * @return the next available iteration in the store
     */
    public abstract long getNextAvailable();

    public abstract int rollback(String connectionName);

    public abstract int rollbackEvent(String connectionName, long eid);

    public abstract int rollbackEvents(String connectionName, long[] eids);

    public abstract int rollbackEventsStartingFrom(String connectionName, long startEid);

    /**
     * Clears a consumer and returns a list of events
     * @return the results of the event
     */
    public abstract ClearConsumerResult clearConsumer(String consumer, boolean isPassive);

    public abstract ClearConsumerResult clearMasterRealmConsumer();

    public abstract ClearConsumerResult clearConsumer(String consumer);
    
    /**
     * Returns the length of the event queue index
     *
     * @return the length of the event queue index
     */
    public abstract long getLength();

    /**
     * Returns <code>true</code> if there remains an outstanding event that has not yet been acknowledged.
     *
     * @return <code>true</code> if there remains an unacknowledged event, <code>false</code> otherwise
     */
    public abstract boolean hasOutstandingEvent(long eid);

    /**
     * Returns <code>true</code> if there are no events in the store
     * @return <code>true</code> if there are no events in the store
     */
    public abstract boolean isEmpty();

    public abstract long[] getPendingEidSequence(String consumer, long startEid, boolean redelivery);


    public abstract long getFirstKey();
    
    public abstract long getLastKey();

    public abstract void clearAll();
    
    public abstract void clearAll(boolean persists);
    
    public abstract boolean remove(long eid);
    
    public abstract fStoreIndexStatus getStatus();

    public abstract void register(String eid, boolean persist, int durableWindow, boolean defaultFilterIsAdminOrUser);

    public abstract void eventAdded(long iteration, boolean isMaster);
    
    public abstract void eventDeleted(long iteration);

    public abstract int getFreeEventSize(String sid);

    public abstract long getNextAfter(long i);

    public abstract void clear(long from, long to);

    /**
     * The store is fixed at construction and used by close and destroy to unregister this
     * instance.
     */
    protected fEventIndexManager(fStore store)
    {
        myStore = store;
    }

    public abstract ConsumerDetails getConsumerDetails(String name);
    public abstract void acknowledgeEvent(long eid);
    public abstract void rollbackEvent(long eid);

    /**
     * Callers check membership in this collection to confirm that an allocation took effect or
     * that an acknowledge removed the eid.
     */
    public abstract Collection<Long> getPendingIndex(String name);

    public abstract void rollbackAllEvents();

    public abstract void setFilter(fFilter filter);

    public abstract fFilter getFilter();

    public abstract long getRedeliveryCount(long eid);

    public abstract void rebuildVolatileList(String consumerName);

    public abstract void pause();
    
    public abstract void resume();
    
	public abstract void clusterRecoveryWrite(fLongOrderedQueueSerialize serializer) throws Exception;
	
	public abstract void clusterRecoveryRead(fLongOrderedQueueDeserialize deserializer) throws Exception;

	public abstract Collection<Long> getPurgeReadyList();
}
