/*
 * Abstract base for per-store event indexes that track, for named consumers, which event ids are
 * allocated, pending, acknowledged or rolled back. Each instance keeps its owning store and
 * deregisters from it on the first close. The store keys its registry by getName, so a subclass's
 * name must stay the same from registration until close. Subclasses supply all the indexing
 * behaviour, including cluster recovery through a serializer and deserializer pair.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.Analyzable;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.store.index.ClearConsumerResult;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class fEventIndexManager implements Closeable, Analyzable
{
	protected final fStore myStore;
	/**
	 * Guards close so that deregistration from the store happens at most once.
	 */
	private final AtomicBoolean isClosed = new AtomicBoolean(false);

	public static final long OUT_OF_RANGE = -1;
	/**
	 * Close the index manager. Allowing any associated resources to be tidied up.
	 */
	public void close()
	{
	    // getAndSet flips the flag and returns the old value in one atomic step, so among several
	    // repeated or concurrent calls only the first reaches myStore.remove.
	    if (isClosed.getAndSet(true) == true)
	    {
	        return;
	    }
		myStore.remove(this);
	}
	
	/**
	 * Destroying just closes unless a subclass overrides it, so a second destroy or close does
	 * nothing.
	 */
	public void destroy()
	{
	    close();
	}
	
	/**
	 * fStoreImpl uses this as its registry key, so two managers with the same name on one store
	 * replace each other there.
	 */
	public abstract String getName();
	
	public abstract long allocateEvent(String consumer, long startEID, boolean isMoveToInflight);
	
	public abstract int acknowledge(String consumer);
	
	public abstract int acknowledgeEvent(String consumer, long eventId);

	public abstract int acknowledgeEvents(String consumer, long[] eids);
	
	public abstract int acknowledgeUpToEvent(String consumer, long eventId);
	
	public abstract boolean atMaxPending(String uid);
	
	public abstract long getEventDepth();
	
	public abstract long getUnAcknowledgeDepth();
	
	public abstract long getUnAcknowledgeDepth(String consumer);
	
	public abstract long getLastAck();
	
	public abstract long get(String consumer, long index);
	
	public abstract String getConsumerIdByEID(long eventID, List<String> consumers);
	
	public abstract long getNextAvailable();
	
	public abstract int rollback(String consumer);
	
	public abstract int rollbackEvent(String consumer, long eventId);
	
	public abstract int rollbackEvents(String consumer, long[] eventIds);
	
	public abstract int rollbackEventsStartingFrom(String consumer, long eventId);
	
	public abstract ClearConsumerResult clearConsumer(String consumer, boolean onlyClearWhileNotInUse);
	
	public abstract ClearConsumerResult clearMasterRealmConsumer();
	
	public abstract ClearConsumerResult clearConsumer(String consumer);
	
	public abstract long getLength();

	public abstract boolean hasOutstandingEvent(long eventId);
	
	public abstract boolean isEmpty();
	
	public abstract long[] getPendingEidSequence(String consumer, long startEventId, boolean steal);
	
	public abstract long getFirstKey();
	
	public abstract long getLastKey();
	
	public abstract void clearAll();

	public abstract void clearAll(boolean clearCursors);

	public abstract boolean remove(long index);
	
	public abstract fStoreIndexStatus getStatus();
	
	public abstract void register(String consumer, boolean restrictToStoredEvents, int maxPending, boolean moveToInflightOnPolledEvents);
	
	public abstract void eventAdded(long index, boolean isVolatile);
	
	public abstract void eventDeleted(long index);
	
	public abstract int getFreeEventSize(String consumer);
	
	public abstract long getNextAfter(long seed);
	
	public abstract void clear(long fromIndex, long toIndex);
	
	/**
	 * The store given here must be the one this manager is registered with, because close removes
	 * the manager from it.
	 */
	protected fEventIndexManager(fStore store)
	{
		super();
		myStore = store;
	}
	
	public abstract ConsumerDetails getConsumerDetails(String consumerName);

	public abstract void acknowledgeEvent(long index);
	
	public abstract void rollbackEvent(long index);
	
	public abstract PrimitiveLongQueue getPendingIndex(String consumer);
	
	public abstract void rollbackAllEvents();
	
	public abstract void setFilter(fFilter filter);
	
	public abstract fFilter getFilter();
	
	public abstract long getRedeliveryCount(long eid);

	public abstract void rebuildVolatileList(String consumer);

	public abstract void pause();

	public abstract void resume();
	
	/**
	 * Writes this index's recovery state to the serializer; clusterRecoveryRead reads state back
	 * from the matching deserializer.
	 */
	public abstract void clusterRecoveryWrite(PrimitiveLongQueueSerializer output) throws Exception;
	
	public abstract void clusterRecoveryRead(PrimitiveLongQueueDeserialize input) throws Exception;
	
	public abstract PrimitiveLongQueue getPurgeReadyList();
}
