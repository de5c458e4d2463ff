/*
 * Keeps an exclusive, disk-backed index of event IDs (EIDs) for one durable store index. Each EID
 * is held by at most one consumer at a time. EIDs wait in myAvailableEvents; get or allocateEvent
 * moves an EID into myPendingEvents and records it in that consumer's ConsumerDetails queue.
 * Acknowledging removes it from pending and may add it to purgeReadyList. Rolling back returns it
 * to available with a higher redelivery count in its RollbackData metadata. Consumers are
 * registered in myTransientLists and mirrored in myStatus, and every consumer is dropped on
 * startup and on rollbackAllEvents.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.EventTraceLoggerContext;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.PagedPrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PersistentPagedPrimitiveLongQueueWithMetadata;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongIterator;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueueWithMetaData;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fStoreImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specialises the superclass index to a persistent paged long queue whose entries carry
 * RollbackData, so redelivery counts are stored alongside the EIDs on disk.
 */
public class fPersistentExclusiveIndexManager extends fEventExclusiveIndexManager<PersistentPagedPrimitiveLongQueueWithMetadata<RollbackData>>
{
    public fPersistentExclusiveIndexManager(fStoreImpl store, String name, long startEid, fFilter filter,
            int bitSetSize, fStoreIndexStatus status, boolean prePopulateindex, StoreLogger logger) throws IOException
    {
        // startUpReset runs before the constructor returns, so callers only ever see the index
        // with no pending events, no consumers and no EIDs missing from the event store.
        super(store, name, startEid, filter, bitSetSize, status, prePopulateindex, logger);
        startUpReset();
    }
    
    // The index queue carries RollbackData metadata holding the redelivery count of each event
    @Override
    protected PersistentPagedPrimitiveLongQueueWithMetadata<RollbackData> openOrCreate(String indexFile,
            fEventManager parentMgr, long fromEid, fFilter filter)
    {
        // Stays null if the queue constructor throws IOException; in that case null is what gets
        // returned.
        PersistentPagedPrimitiveLongQueueWithMetadata<RollbackData> availableEvents = null;
        try
        {
            // Only a new index file is seeded from the parent manager; an existing file is
            // reopened as it stands, and its entries come from the file alone.
            if(!new File(indexFile).exists())
            {
                availableEvents = new SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData>(indexFile, myBitSetSize,new RollbackData());
                if(parentMgr != null)                    
                {
                    // Copies the parent's EIDs that pass the filter, then polls the head while it
                    // is not greater than fromEid. Example: copied 98, 100, 101 with fromEid 100
                    // leaves 101 at the head. The loop stops at the first larger head.
                    parentMgr.copy(availableEvents, filter, fromEid);
                    while (!availableEvents.isEmpty() && (fromEid >= availableEvents.peek()))
                    {
                        availableEvents.poll();
                    }
                }
                fConstants.logger.info("StoreIndex>" + getName() + " Added " + availableEvents.size() + " events to the queue");
            }
            else
            {
                availableEvents = new SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData>(indexFile, myBitSetSize,new RollbackData());
                fConstants.logger.info("StoreIndex>" + getName() + " Reloaded " + availableEvents.size() + " events in the Index");
            }
        }
        catch (IOException e)
        {
            // The failure goes to the application handler instead of being thrown, so a queue that
            // was built before copy failed is still returned.
            fBaseApplication.getApplication().fileOperationFailure("Failed during openOrCreate, fileName " + indexFile + " message " + e.getMessage());
        }
        return availableEvents;
    }

    /**
     * Brings a reopened index back to a consistent start state. The order matters: rolling back
     * first moves every pending EID back to available, so the stray-EID sweep below also checks
     * events that were in flight when the index last closed.
     */
    protected void startUpReset()
    {
        rollbackAllEvents();
        // Drop EIDs that are still in the index but no longer in the event store
        PrimitiveLongIterator avaIter = myAvailableEvents.iterator();
        while(avaIter .hasNext())
        {
            long val = avaIter.next();
            // Removal goes through the iterator so the queue can be changed while it is being
            // walked.
            if (!myStore.getEventStore().containsEvent(val))
            {
                /* we have a stray EID! */
                avaIter.remove();
            }
        }
        // Runs after the sweep, so the rebuilt list is computed from the cleaned-up queues.
        rebuildPurgeReadyList();
        
        fConstants.logger.info("StoreIndex>" + getName() + " Startup reset complete");
    }
    
    /**
     * Registration is idempotent: if uniqueId already has ConsumerDetails, nothing changes, and
     * the earlier window size and autoAck setting stay in force.
     */
    @Override
    public void register(String uniqueId, boolean addAsync, int crossRealmWindow, boolean autoAck)
    {
        ConsumerDetails cl = myTransientLists.get(uniqueId);
        if (cl == null)
        {

            // Each consumer gets its own paged queue of allocated EIDs, plus the window that
            // allocateEvent and atMaxPending check against.
            cl = new ConsumerDetails(myStatus.addConnection(uniqueId, addAsync, crossRealmWindow), new PagedPrimitiveLongQueue(
                    myBitSetSize), crossRealmWindow, autoAck);

            myTransientLists.put(uniqueId, cl);
            if (fConstants.logger.isInfoEnabled())
            {
                fConstants.logger.info("StoreIndex> " + getName() + " Registered consumer " + uniqueId + ", async: " + addAsync
                        + ", windowSize: " + cl.getWindowSize() + ", autoAck: " + cl.isAutoAck() + ", total consumers: "
                        + myTransientLists.size());
            }
        }
    }
    
    /**
     * Returns one pending EID to the available queue whichever consumer held it; it does not touch
     * the consumer's own queue, so callers that go through a consumer call cl.rollback first.
     */
    @Override
    public void rollbackEvent(long eid)
    {
        if (myPendingEvents.contains(eid))
        {
            // The EID is added to available before its metadata is stored there, and it is cleared
            // from pending only afterwards. An EID being rolled back is therefore always in at
            // least one of the two queues.
            myAvailableEvents.add(eid);
            // retrieve meta data and increase redelivery count
            RollbackData metaData = myPendingEvents.getMetaData(eid);
            if(metaData == null)
            {
                // A pending EID without metadata gets a new RollbackData, so it still comes back
                // with a redelivery count raised by one.
                metaData= new RollbackData();                
            }
            
            metaData.incrementRedeliveryCount();
            myAvailableEvents.putMetaData(eid, metaData);// storing metadata
            
            myPendingEvents.clear(eid);
            myStatus.setLastRead(fTimer.currentTimeMillis());
        }
        else
        {
            // Not-pending EIDs are only logged; nothing is added back, so rolling back the same
            // EID twice requeues it just once.
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Rollback for an event we have no record of, this typically means the event has been purged or removed from the Shared Durable, unable to rollback");
            if(storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn(("Failed to rollback event, the event is not marked as pending acknowledgement/rollback. "+ EventTraceLoggerContext.eidFormat(eid)), CLASS_NAME);
            }
        }        
    }   
    
    /**
     * Hands an available EID to uniqueId with no window check and returns its current redelivery
     * count. It returns -1 when the EID is not available, for example because it is already
     * pending or unknown.
     */
    @Override
    public long get(String uniqueId, long eid)
    {
        long redeliveryCount = -1L;
        if (myAvailableEvents.contains(eid))
        {
            RollbackData metaData = myAvailableEvents.getMetaData(eid);
            if(metaData == null)
            {
                // Pending entries taken here always get metadata, so a later rollbackEvent keeps
                // and raises the same count.
                metaData = new RollbackData();                
            }
            redeliveryCount = metaData.getRedeliveryCount();
            myPendingEvents.add(eid);
            myPendingEvents.putMetaData(eid, metaData);// storing metadata in pending queue
            myAvailableEvents.clear(eid);
            ConsumerDetails cl = myTransientLists.get(uniqueId);
            if (cl == null)
            {
                // An unregistered caller is registered on the spot as async with crossRealmWindow
                // -1, window Integer.MAX_VALUE and autoAck false, so its window never blocks
                // allocateEvent.
                cl = new ConsumerDetails(myStatus.addConnection(uniqueId, true,-1), new PagedPrimitiveLongQueue(myBitSetSize),Integer.MAX_VALUE, false);
                myTransientLists.put(uniqueId, cl);
                if (fConstants.logger.isInfoEnabled())
                {
                    fConstants.logger.info("StoreIndex> " + getName() + " Registered consumer " + uniqueId + ", async: true" +
                            ", windowSize: " + cl.getWindowSize() + ", autoAck: " + cl.isAutoAck() + ", total consumers: "
                            + myTransientLists.size());
                } 
            }
            cl.allocate(eid);
            myStatus.setLastRead(fTimer.currentTimeMillis());
        }
        return redeliveryCount;
    }

    /**
     * Only pending EIDs are looked up; an available or unknown EID, or a pending one without
     * metadata, returns 0.
     */
    @Override
    public long getRedeliveryCount(long eid)
    {
        RollbackData metaData = myPendingEvents.getMetaData(eid);
        if(metaData != null)
        {
            return metaData.getRedeliveryCount(); 
        }
        return 0;
    }
    
    /**
     * Drains every pending EID back to available, then forgets every consumer. Used on startup and
     * for a full reset.
     */
    @Override
    public void rollbackAllEvents()
    {
        long startCount = myPendingEvents.size();
        while (myPendingEvents.size() != 0)
        {
            long element = myPendingEvents.peek();
            
            //get meta data for this event, 
            RollbackData metaData = myPendingEvents.getMetaData(element);
            
            long polled = myPendingEvents.poll();
            if(element != polled)
            {
                // A mismatch is only logged; the peeked EID is still the one requeued.
                fConstants.logger.error("StoreIndex> " + getName() + " Peeked and polled eids do not match while rolling back all events, peeked eid=" + element + " polled "+polled);
            }
            
            //put that event into myAvailableEvents
            //increment redeliveryCount
            myAvailableEvents.add(element);          
            // Unlike rollbackEvent, an EID with no metadata is requeued without any, so its count
            // is not started here.
            if(metaData != null)
            {
                metaData.incrementRedeliveryCount();
                myAvailableEvents.putMetaData(element, metaData);// storing metadata
            }
        }
        // Per-consumer queues are dropped with the map, and status connections are cleared to
        // match; the store size reported is the available count after the drain.
        myTransientLists.clear();
        int endCount = myAvailableEvents.size();
        myStatus.clearConnections();
        myStatus.setStoreSize(endCount);
        myStatus.setLastRead(fTimer.currentTimeMillis());
        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("StoreIndex> " + getName() 
                    + " Reset for all outstanding events, Rolled back " + startCount+" events, now have " + endCount + " events pending delivery");
        }

    }    
    
    /**
     * Returns -1 if the EID is not available, if the consumer is not registered, or if the
     * consumer's window is full. Otherwise it returns the redelivery count, or 0 when
     * returnRedeliveryCount is false or there is no metadata.
     */
    @Override
    public long allocateEvent(String consumerId, long eid, boolean returnRedeliveryCount)
    {
        if (!myAvailableEvents.contains(eid))
        {
            if(storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn(("Can't find event to allocate. "+ EventTraceLoggerContext.eidFormat(eid)+", consumerId="+consumerId), CLASS_NAME);
            }
            return -1;
        }

        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl == null)
        {
            fConstants.logger.warn("Unable to allocate event : " + consumerId + " EID:" + eid);
            if(storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Can't find consumer. consumerId="+consumerId+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
            return -1;
        }

        // Example: window 10 with 10 EIDs already pending for the consumer is refused; with 9
        // pending, the allocation goes ahead.
        if (cl.getPendingEventsSize() >= cl.getWindowSize())
        {
            if (fConstants.logger.isWarningEnabled())
            {
                fConstants.logger.warn("Exceeded window for : " + consumerId + " EID:" + eid + " Window:" + cl.getWindowSize()
                        + " Current:" + cl.getPendingEventsSize());
            }
            if(storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Exceeded window for consumer. "+ EventTraceLoggerContext.eidFormat(eid)+", consumerId="+consumerId+", queueSize="+cl.getQueue().size()+", window="+cl.getWindowSize(), CLASS_NAME);
            }
            return -1;
        }
        long redeliveryCount = 0;
        RollbackData metaData = null;
        // Metadata is read only on request, so when returnRedeliveryCount is false no metadata is
        // copied into the pending queue.
        if(returnRedeliveryCount)
        {
            metaData = myAvailableEvents.getMetaData(eid);
            if(metaData != null)
            {
                redeliveryCount = metaData.getRedeliveryCount();
            }
        }       
        // Pending and the consumer's queue are filled before the EID is cleared from available, so
        // at no step is it in neither place.
        myPendingEvents.add(eid);
        cl.allocate(eid);
        if(metaData != null)
        {
            myPendingEvents.putMetaData(eid,metaData);// storing metadata in pending queue
        }
        myAvailableEvents.clear(eid);
        if(storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Allocated event. consumerId="+consumerId+", redeliveryCount="+redeliveryCount+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
        }
        return redeliveryCount;
    }
    
    /**
     * Returns every EID the consumer holds. The count is the size of the snapshot, not the number
     * of EIDs rollbackEvent found pending. The consumer stays registered.
     */
    @Override
    public int rollback(String uniqueID)
    {
        int count=0;
        ConsumerDetails cl = myTransientLists.get(uniqueID);
        if (cl != null)
        {
            // The array is a snapshot, so cl.rollback can change the consumer's queue while the
            // loop runs.
            long[] rollbackEIDs = cl.pendingEvents().toArray();
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rolling back all events for the consumer. consumerId="+uniqueID+", "+ EventTraceLoggerContext.eidFormat(rollbackEIDs), CLASS_NAME);
            }
            for (long eid : rollbackEIDs)
            {
                cl.rollback(eid);
                // Each EID is released by the consumer first, then moved from pending to available
                // with its redelivery count raised.
                rollbackEvent(eid);
            }
            cl.clearPendingEvents();
            count=rollbackEIDs.length;
        }
        else
        {
            count=0;
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to rollback an event when the consumer is not found */ 
                storeTraceLogger.warn("StoreIndex> Failed to roll all events for consumer, because the consumer doesn't exist. consumerId=" + uniqueID, CLASS_NAME);
            }
        }
        return count;
    }

    /**
     * Acknowledges everything the consumer holds and returns how many EIDs were in its queue. It
     * returns 0 for an unknown consumer, because ackEIDs starts as an empty array.
     */
    @Override
    public int acknowledge(String consumerID)
    {
        long[] ackEIDs=new long[0];
        ConsumerDetails cl = myTransientLists.get(consumerID);
        if (cl != null)
        {
            PrimitiveLongQueue pendingAcks=cl.getQueue();
            ackEIDs=cl.getQueue().toArray();
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Acknowledging all events for the consumer. consumerId="+consumerID+", "+ EventTraceLoggerContext.eidFormat(ackEIDs), CLASS_NAME);
            }
            for (long eid : ackEIDs)
            {
                cl.ack(eid);
                // The single-argument acknowledgeEvent comes from the superclass, unlike
                // acknowledgeEvent(String, long) here, which clears pending itself.
                acknowledgeEvent(eid);
            }
            // Emptied through the reference taken before the loop, after each EID has been acked
            // one by one.
            pendingAcks.clear();
        }
        else
        {
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to acknowledge an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to acknowledge all events for consumer,because consumer is not found.  consumerId=" + consumerID, CLASS_NAME);
            }
        }
        return ackEIDs.length;
    }

    /**
     * Total pending across all consumers, as opposed to the per-consumer overload below, which
     * returns 0 for an unknown consumer.
     */
    @Override
    public long getUnAcknowledgeDepth()
    {
        return myPendingEvents.size();
    }

    @Override
    public long getUnAcknowledgeDepth(String consumerId)
    {
        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl != null)
        {
            return cl.getPendingEventsSize();
        }
        return 0;
    }

    @Override
    public long getNextAfter(long eid)
    {
        return myAvailableEvents.nextFrom(eid);
    }
    
    /**
     * Acks or rolls back every EID the consumer holds, then unregisters it. Returns the EIDs and
     * the operation applied.
     */
    @Override
    public ClearConsumerResult clearConsumer(String consumerId, boolean rollback)
    {
        ClearConsumerResult result = null;
        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl != null)
        {
            // Snapshot taken before the loop, because the loop changes the consumer's queue; the
            // same array goes into the result.
            long[] consumerPendingEIDs = cl.pendingEvents().toArray();
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Clearing consumer and "+(rollback ? "rolling":"acking")+" events. consumerId="+consumerId+", "+EventTraceLoggerContext.eidFormat(consumerPendingEIDs), CLASS_NAME);
            }
            if(rollback)
            {
                result = new ClearConsumerResult(consumerId, consumerPendingEIDs, ClearConsumerOperation.ROLLBACK);
                for (long eid : consumerPendingEIDs)
                {
                    cl.rollback(eid);
                    rollbackEvent(eid);
                }
            }
            else
            {
                result = new ClearConsumerResult(consumerId, consumerPendingEIDs, ClearConsumerOperation.ACK);
                for (long eid : consumerPendingEIDs)
                {
                    cl.ack(eid);
                    acknowledgeEvent(eid);
                }
            }
                

            myTransientLists.remove(consumerId);
            if (fConstants.logger.isInfoEnabled())
            {
                fConstants.logger.info("StoreIndex> " + getName() + " Cleared consumer " + consumerId+ ", total consumers: "
                            + myTransientLists.size());                    
            }
            
            if(storeTraceLogger.isTraceEnabled())
            {
                // Logged after removal, so currentSize is the count of consumers still registered.
                storeTraceLogger.trace("StoreIndex> Destroying Volatile TX Queue. uniqueID="+consumerId+", currentSize="+myTransientLists.size(), CLASS_NAME);
            }
        }

        // Runs even when the consumer was not registered, so a status connection left without
        // ConsumerDetails is still removed.
        myStatus.removeConnection(consumerId);
        if(result == null)
        {
            // An unknown consumer gets an empty ROLLBACK result, never null.
            return new ClearConsumerResult(consumerId, new long[0], ClearConsumerOperation.ROLLBACK);
        }
        return result;
    }    
    
    /**
     * Auto-ack consumers have their outstanding EIDs acknowledged; all others, and unknown
     * consumers, have them rolled back.
     */
    @Override
    public ClearConsumerResult clearConsumer(String consumerId)
    {
        ConsumerDetails cl = getConsumerDetails(consumerId);
        boolean rollback = true;
        if(cl != null)
        {
            rollback = !cl.isAutoAck();
        }      
        return clearConsumer(consumerId, rollback);
    }
    
    /**
     * Returns 1 only when the EID is non-negative and cl.rollback reports that the consumer held
     * it. Otherwise it returns 0 and leaves the global queues untouched.
     */
    @Override
    public int rollbackEvent(String uniqueId, long eid)
    {
        int count=0;
        ConsumerDetails cl = myTransientLists.get(uniqueId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Rolling back an event we have no record of, consumer " + uniqueId + ", eid = " + eid);
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to rollback an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to rollback event, consumer not found. , consumerId="+uniqueId+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
        }
        else if (eid >= 0 && cl.rollback(eid))
        {
            rollbackEvent(eid);
            traceRollback(eid, uniqueId);
            count=1;
        }

        return count;
    }
    
    private void traceRollback(long eid, String uid)
    {
        if(storeTraceLogger.isInfoEnabled())
        {
            storeTraceLogger.info("Rolled back event for consumer. consumerId="+uid+", "+EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
        }
    }    
    
    /**
     * Remaining window for the consumer: window 5 with 3 pending gives 2. Returns -1 if the
     * consumer is unknown. A consumer registered through get has window Integer.MAX_VALUE, so its
     * value stays very large.
     */
    @Override
    public int getFreeEventSize(String uid)
    {
        ConsumerDetails cl = myTransientLists.get(uid);
        if(cl == null)
        {
            return -1;
        }
        return cl.getWindowSize()-cl.getPendingEventsSize();
    }
    
    /**
     * Each EID counts only if it is non-negative and cl.rollback accepts it; the others are
     * skipped silently, so the result can be smaller than eids.length.
     */
    @Override
    public int rollbackEvents(String consumerId, long[] eids)
    {
        int count=0;
        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Rolling back event(s) we have no record of, consumer " + consumerId + ", eids = "
                    + Arrays.toString(eids));
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to rollback an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to rollback events, consumer not found. , consumerId="+consumerId+", "+ EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
        }
        else
        {
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rolling back events for consumer. consumerId="+consumerId+", toRollCount="+eids.length+", "+ EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                if (eid >= 0 && cl.rollback(eid))
                {
                    rollbackEvent(eid);
                    count++;
                }
            }
        }
        if(storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Rolled back events. consumerId="+consumerId+", rolledCount="+count, CLASS_NAME);
        }
        return count;
    }
    
    /**
     * lastRead is updated before the consumer lookup, so even an ack for an unknown consumer
     * counts as activity.
     */
    @Override
    public int acknowledgeEvent(String uniqueId, long eid)
    {
        int count=0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        ConsumerDetails cl = myTransientLists.get(uniqueId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName() + " Acknowledging an event we have no record of, consumer "
                    + uniqueId + ", eid = " + eid);
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to acknowledge an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to acknowledge event, consumer not found. , consumerId="+uniqueId+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
        }
        else if (eid >= 0 && cl.ack(eid))
        {
            count=1;
            // An acked EID leaves pending and does not return to available; purgeReadyList gets it
            // only when maintainPurgeReadyList is set.
            myPendingEvents.clear(eid);
            if(maintainPurgeReadyList)
            {
                purgeReadyList.add(eid);
            }
            traceAck(eid, uniqueId);
        }
        return count;
    }
    
    private void traceAck(long eid, String uid)
    {
        if(storeTraceLogger.isInfoEnabled())
        {
            storeTraceLogger.info("Acknowledged event for consumer. consumerId="+uid+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
        }
    }
    
    
    /**
     * Batch form of acknowledgeEvent. Negative EIDs and EIDs the consumer does not hold are
     * skipped and not counted.
     */
    @Override
    public int acknowledgeEvents(String consumerId, long[] eids)
    {
        int count=0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Acknowledging event(s) we have no record of, consumer " + consumerId + ", eids = "
                    + Arrays.toString(eids));
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to acknowledge an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to acknowledge events, consumer not found.  consumerId="+consumerId+", "+ EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
        }
        else
        {
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Acknowledging events for consumer. consumerId="+consumerId+", toAckCount="+eids.length+", "+ EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                if (eid >= 0 && cl.ack(eid))
                {
                    count++;
                    myPendingEvents.clear(eid);
                    if(maintainPurgeReadyList)
                    {
                        purgeReadyList.add(eid);
                    }
                }
            }
        }
        if(storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Acknowledged events. consumerId="+consumerId+", ackCount="+count, CLASS_NAME);
        }
        return count;
    }
    
    @Override
    public int rollbackEventsStartingFrom(String uniqueId, long startEid)
    {
        int count=0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        ConsumerDetails cl = myTransientLists.get(uniqueId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Rolling back event(s) we have no record of, consumer " + uniqueId + ", eid >= "
                    + startEid);
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to rollback an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to rollback events, consumer not found.  consumerId="+uniqueId+", "+ EventTraceLoggerContext.eidFormat(startEid), CLASS_NAME);
            }
        }
        else
        {
            // getEidsStartingFrom skips EIDs below startEid and collects every pending EID at or
            // above it.
            PrimitiveLongQueue consumerEventIDs = cl.getQueue();
            // Matches are copied into a list first, so the consumer's queue is not changed while
            // it is being iterated. Example: pending 5, 7, 9 with startEid 7 collects 7 and 9.
            ArrayList<Long> eidsToRollback = new ArrayList<Long>();
            getEidsStartingFrom(eidsToRollback, consumerEventIDs, startEid);
            if(storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rollback events. startEID="+startEid+", consumerId="+uniqueId+", eventsToRoll="+eidsToRollback.size(), CLASS_NAME);
            }
            for (Long eid : eidsToRollback)
            {
                if (eid >= 0 && cl.rollback(eid))
                {
                    rollbackEvent(eid);
                    count++;
                }
            }
        }
        return count;
    }

    
    /**
     * Acks each EID the consumer holds up to and including eid. Example: held 3, 5, 8 with eid 6
     * acks 3 and 5 and returns 2.
     */
    @Override
    public int acknowledgeUpToEvent(String uniqueId, long eid)
    {
        int count=0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        ConsumerDetails cl = myTransientLists.get(uniqueId);
        if (cl == null)
        {
            fConstants.logger.info("StoreIndex> " + getName()
                    + " Acknowledging event(s) we have no record of, consumer " + uniqueId + ", eid <= "
                    + eid);
            if(storeTraceLogger.isWarnEnabled())
            {
                /* Log warn when attempting to acknowledge an event when the consumer is not found */ 
                storeTraceLogger.warn("Failed to acknowledge events up to and including given EID, consumer not found.  consumerId="+uniqueId+", "+ EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
        }
        else
        {
            PrimitiveLongQueue consumerEventIDs = cl.getQueue();
            ArrayList<Long> eidsToAck = new ArrayList<Long>();
            // getEidsUpToEvent stops at the first EID above eid, so the result is complete only
            // when the consumer's queue iterates in ascending order.
            getEidsUpToEvent(eidsToAck, consumerEventIDs, eid);
            if( storeTraceLogger.isTraceEnabled() )
            {
                storeTraceLogger.trace("Acknowledging events. upToAndIncluding="+eid+", consumerId="+uniqueId+", eventsToAck="+eidsToAck.size(), CLASS_NAME);
            }
            for (Long ackEID : eidsToAck)
            {
                if (ackEID >= 0 && cl.ack(ackEID))
                {
                    count++;
                    myPendingEvents.clear(ackEID);
                    if(maintainPurgeReadyList)
                    {
                        purgeReadyList.add(ackEID);
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * Same test as allocateEvent's window check, so a true here means allocateEvent would return
     * -1 for this consumer; an unknown consumer is never at its maximum.
     */
    @Override
    public boolean atMaxPending(String uid)
    {
        ConsumerDetails cl = myTransientLists.get(uid);
        if (cl == null)
        {
            return false;
        }
        else
        {
            if (cl.getPendingEventsSize() >= cl.getWindowSize())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    /**
     * Read-only counterpart of acknowledgeUpToEvent and rollbackEventsStartingFrom: it returns the
     * EIDs those calls would consider and changes nothing. Unknown consumers get an empty array.
     */
    @Override
    public long[] getPendingEidSequence(String consumerId, long eid, boolean upTo)
    {
        ConsumerDetails cl = myTransientLists.get(consumerId);
        if (cl != null)
        {
            PrimitiveLongQueue consumerEventIDs = cl.getQueue();
            ArrayList<Long> eidsToAckOrRollback = new ArrayList<Long>();
            if(upTo)
            {
                getEidsUpToEvent(eidsToAckOrRollback, consumerEventIDs, eid);
            }
            else
            {
                getEidsStartingFrom(eidsToAckOrRollback, consumerEventIDs, eid);
            }
            // Unboxes the collected Long values into a primitive array in iteration order.
            long[] result=new long[eidsToAckOrRollback.size()];
            for(int i=0;i<eidsToAckOrRollback.size();i++)
            {
                result[i]=eidsToAckOrRollback.get(i);
            }
            return  result;
        }
        else
        {
            fConstants.logger.info("StoreIndex> " + getName() + " could not find ConsumerDetails with id: "
                    + consumerId + " to retrieve event eids.");
            return new long[0];
        }
    }
    
    /**
     * Collects the leading run of EIDs not greater than eid and stops at the first larger one, so
     * any smaller EID that follows a larger one is not collected.
     */
    private static void getEidsUpToEvent(List<Long> destination, PrimitiveLongQueue consumerEventIDs,long eid)
    {
        PrimitiveLongIterator myPendingPrimitiveEventsIter = consumerEventIDs.iterator();
        while (myPendingPrimitiveEventsIter.hasNext())
        {
            long epacket = myPendingPrimitiveEventsIter.next();
            if (epacket <= eid)
            {
                destination.add(epacket);
            }
            else
            {
                break;// if not matched
            }
        }
    }
    
    /**
     * Scans the whole queue with no early exit, so order does not matter here; the continue branch
     * has no effect.
     */
    private static void getEidsStartingFrom(List<Long> destination, PrimitiveLongQueue consumerEventIDs,long eid)
    {
        PrimitiveLongIterator myPendingPrimitiveEventsIter = consumerEventIDs.iterator();
        while (myPendingPrimitiveEventsIter.hasNext())
        {
            long epacket = myPendingPrimitiveEventsIter.next();
            if(epacket >= eid)
            {
                destination.add(epacket);
            }
            else
            {
                continue;//if not matched
            }
        }
     }

    /**
     * Writes available EIDs tagged outstanding, then pending EIDs tagged transactional, each with
     * its own queue serialisation, so the reader can route each block back to the right queue.
     */
    @Override
    public void clusterRecoveryWrite(PrimitiveLongQueueSerializer serializer) throws Exception
    {
        serializer.setIndexType(IndexType.outstanding);
        myAvailableEvents.writeExternal(serializer);
        serializer.setIndexType(IndexType.transactional);
        myPendingEvents.writeExternal(serializer);
    }


    @Override
    public void clusterRecoveryRead(PrimitiveLongQueueDeserialize deserializer) throws Exception
    {
        // Each call reads one block. An outstanding tag fills available; any other tag is read
        // into pending.
        if(deserializer.getIndexType()==IndexType.outstanding)
        {
            myAvailableEvents.readExternal(deserializer);
            
        }
        else
        {
            myPendingEvents.readExternal(deserializer);
        }
     }    
}
