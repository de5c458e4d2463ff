/*
 * Tracks which events of a store are waiting for delivery and which have been handed to consumers
 * but not yet acknowledged or rolled back. Two queues opened by the subclass hold this state: the
 * outstanding queue (name + ".idx") and the pending queue (name + ".txn"). Each registered
 * consumer also has a ConsumerDetails with its own volatile queue of allocated eids. get or
 * allocateEvent moves an eid from outstanding to pending and records it on the consumer;
 * acknowledgement drops it from pending, and rollback returns it to outstanding with its
 * RollbackData redelivery count raised by one. When enabled, purgeReadyList gathers eids this
 * index no longer needs, and myStatus records connections and last read/write times.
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
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueueSerialize;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class fEventExclusiveIndexManager extends fEventIndexManager 
{
    private static final String        CLASS_NAME               = fEventExclusiveIndexManager.class.getSimpleName();
    private static final String        LOG_PREFIX               = "StoreIndex> ";
    /**
     * Created with this index, the event store and the initial filter; getFilter, setFilter, pause
     * and resume all delegate to it, and close shuts it down.
     */
    private final IndexChangeMonitor   myMonitor;
    private final fStoreIndexStatus    myStatus;
    /**
     * Eids eligible for delivery, opened against the event store, startEID and filter. Its
     * RollbackData metadata carries the redelivery count of events that were rolled back.
     */
    protected final fLongOrderedQueue<RollbackData>  myOutstandingQueue;
    /**
     * Eids allocated to a consumer but not yet acknowledged or rolled back. It is opened with no
     * event manager, a start eid of -1 and no filter.
     */
    protected final fLongOrderedQueue<RollbackData>  myPendingQueue;

    /**
     * Consumer id to its details; LinkedHashMap keeps registration order, so analyze reports and
     * clearMasterRealmConsumer searches in that order.
     */
    protected final LinkedHashMap<String, ConsumerDetails> myTransientLists;
    private final String               myName;
    private final StoreLogger          storeTraceLogger;
    /**
     * Passed as the size to every volatile queue this class creates, including purgeReadyList and
     * each consumer's queue.
     */
    final int                          myBitSetSize;
    /**
     * Volatile set of eids this index no longer holds; it is only added to when
     * maintainPurgeReadyList is true, but clearAll and rebuildPurgeReadyList empty it either way.
     */
    protected final fLongOrderedQueue            purgeReadyList;
    /**
     * Events with eid less than or equal to this are ignored by eventAdded and
     * rebuildPurgeReadyList.
     */
    private final long startEID;
    private boolean maintainPurgeReadyList;

    /**
     * myName, myBitSetSize, myStatus and startEID are assigned before the first openOrCreate call,
     * but myMonitor, purgeReadyList and maintainPurgeReadyList are still unset while openOrCreate
     * runs. By the time startUpReset runs, every field has been assigned.
     */
    fEventExclusiveIndexManager(fStore aStore, String aName, long startEID, fFilter aFilter, int aBitSetSize, fStoreIndexStatus aStatus, boolean maintainPurgeReadyList, StoreLogger storeTraceLogger)
    {
        super(aStore);

        myName = aName;
        this.storeTraceLogger = storeTraceLogger;

        myTransientLists = new LinkedHashMap<String, ConsumerDetails>();
        myBitSetSize = aBitSetSize;
        myStatus = aStatus;
        this.startEID = startEID;
        myOutstandingQueue = openOrCreate(aName + ".idx", aStore.getEventStore(), startEID, aFilter);
        // The pending queue gets no event manager, start eid or filter, unlike the outstanding
        // queue above.
        myPendingQueue = openOrCreate(aName + ".txn", null, -1, null);
        
        myMonitor = new IndexChangeMonitor(this, aStore.getEventStore(), aFilter);
        purgeReadyList = new fVolatileLongOrderedQueue(myBitSetSize);
        this.maintainPurgeReadyList = maintainPurgeReadyList;

        // Called last so the subclass reset sees both queues, the monitor and purgeReadyList
        // already in place.
        startUpReset();
    }

    @Override
    public void close()
    {
        super.close();

        myMonitor.close();

        // If closing the outstanding queue throws, the pending queue is not closed and
        // purgeReadyList is not cleared. The IOException is reported to the application instead of
        // being thrown.
        try
        {
            myOutstandingQueue.close();
            myPendingQueue.close();
            purgeReadyList.clear();
        }
        catch (IOException e)
        {
            fBaseApplication.getApplication().fileOperationFailure(myName + " failed during close " + e.getMessage());
        }
    }

    @Override
    public String getName()
    {
        return myName;
    }

    @Override
    public void destroy()
    {
        super.destroy();

        // Both queues are closed before their backing stores are deleted.
        close();

        myOutstandingQueue.delete();
        myPendingQueue.delete();
    }

    /**
     * Returns one less than the smallest head of the two queues, or Long.MAX_VALUE when both are
     * empty. For example, with outstanding head 50 and pending head 42 the result is min(49, 41) =
     * 41.
     */
    public long getLastAck()
    {
        long lastAckForIndex = Long.MAX_VALUE;
        
        if (myOutstandingQueue.size() != 0)
        {
            lastAckForIndex = myOutstandingQueue.peek() - 1;
        }
        
        if (myPendingQueue.size() != 0)
        {
            lastAckForIndex = Math.min(lastAckForIndex,myPendingQueue.peek() - 1);
        }
        
        return lastAckForIndex;
    }
    
    public long getEventDepth()
    {
        return myOutstandingQueue.size();
    }

    /**
     * Counts every pending eid across all consumers; the overload below counts only one consumer.
     */
    public long getUnAcknowledgeDepth()
    {
        return myPendingQueue.size();
    }

    /**
     * This returns the pending depth of outstanding events of the passed in
     * store for a sync consumer id
     * 
     * @param uniqueId Id to get the transactional depth for
     * @return The outstanding size
     */
    public long getUnAcknowledgeDepth(String uniqueId)
    {
        ConsumerDetails details = myTransientLists.get(uniqueId);
        if (details != null)
        {
            // Unknown consumers report 0 instead of failing.
            return details.getPendingEventsSize();
        }
        return 0;
    }

    @Override
    public String analyze()
    {
        StringBuilder stats = null;       
        for (Map.Entry<String, ConsumerDetails> entry : myTransientLists.entrySet())
        {
            String latestStats = entry.getValue().analyze(); 
            if (latestStats != null)
            {
                if (stats == null) stats = new StringBuilder();
                String connectionId = entry.getKey();
                if (!entry.getValue().getStatus().isAsync())
                {
                    // Sync consumer ids are parsed as numbers and shown in hex, so an id of "255"
                    // is printed as "ff".
                    connectionId = Long.toHexString(StringUtils.toLong(connectionId));
                }
                stats.append("Consumer ID:").append(connectionId).append(", Num of consumers:").append(myTransientLists.size()).append(". "+latestStats).append("\n");
            }
        }
        return stats != null ? stats.toString() : null;
    }
    
    /**
     * Moves aSequence from outstanding to pending for consumer aId and returns its redelivery
     * count. It returns -1 when the eid is not outstanding. Unlike allocateEvent there is no
     * window check, and an unknown consumer is registered on the spot as async, with window
     * Integer.MAX_VALUE and autoAck false.
     */
    public long get(String aId, long aSequence)
    {
        long rcount = -1;

        if (myOutstandingQueue.contains(aSequence))
        {
            RollbackData rollbackData = myOutstandingQueue.getMetaData(aSequence);
            if (rollbackData == null)
            {
                // Without metadata a fresh RollbackData is used, so pending always has metadata
                // for eids allocated here.
                rollbackData = new RollbackData();
            }
            // The redelivery count is read from outstanding metadata and the metadata itself is
            // moved to the pending queue.
            rcount = rollbackData.getRedeliveryCount();
            
            myPendingQueue.offer(aSequence);
            myPendingQueue.putMetaData(aSequence, rollbackData);
            myOutstandingQueue.clear(aSequence);

            ConsumerDetails details = myTransientLists.get(aId);
            if (details == null)
            {
                // The connection is added to myStatus as async with -1, while the details get an
                // unbounded window.
                details = new ConsumerDetails(myStatus.addConnection(aId, true, -1), new fVolatileLongOrderedQueue<RollbackData>(myBitSetSize), Integer.MAX_VALUE, false);
                myTransientLists.put(aId, details);
                if (fConstants.logger.isInfoEnabled()) {
                	fConstants.logger.info(LOG_PREFIX + myName + " Registered consumer " + aId +
                		    ", async: " + true + 
                		    ", windowSize: " + details.getWindowSize() + 
                		    ", autoAck: " + details.isAutoAck() + 
                		    ", total consumers: " + myTransientLists.size());
                }
            }
            details.allocate(aSequence);
            // Allocation counts as a read for the status timestamps.
            myStatus.setLastRead(fTimer.currentTimeMillis());
        }
        return rcount;
    }

    public fFilter getFilter()
    {
        return myMonitor.getFilter();
    }

    /**
     * The monitor always takes the new filter. Only a non-null filter prunes the outstanding
     * queue, removing eids whose event is gone from the store or no longer matches. A null filter
     * leaves the queue untouched. Pruned eids join purgeReadyList when that list is maintained.
     */
    public void setFilter(fFilter aFilter)
    {
        myMonitor.setFilter(aFilter);

        if (aFilter != null)
        {
            Iterator<Long> itr = myOutstandingQueue.iterator();
            fEventManager eventManager = myStore.getEventStore();
            while (itr.hasNext())
            {
                long eid = itr.next();

                fBaseEvent event = eventManager.getEvent(eid);
                if (event == null || !aFilter.isMatch(event))
                {
                    // Removal goes through the iterator, so the queue is not changed under the
                    // running iteration.
                    itr.remove();
                    if (maintainPurgeReadyList)
                    {
                        purgeReadyList.add(eid);
                    }
                }
            }
            // The size is recalculated once after all iterator removals rather than per eid.
            myOutstandingQueue.calcSize();
        }
    }

    public long getNextAfter(long anEID)
    {
        // Delegates to the queue; clear(long, long) treats a result of -1 as having no further
        // outstanding eid.
        return myOutstandingQueue.nextFrom(anEID);
    }

    public long getNextAvailable()
    {
        // -1 signals an empty outstanding queue.
        long nextEid = -1;
        if (!myOutstandingQueue.isEmpty())
        {
            nextEid = myOutstandingQueue.peek();
        }
        return nextEid;
    }
    
    /**
     * Reads only the pending queue's metadata and returns 0 when there is none. An eid that was
     * rolled back and is outstanding again reports 0 here, because rollbackEvent moves its
     * metadata to the outstanding queue.
     */
    public long getRedeliveryCount(long eid)
    {
        long redeliveryCount = 0;
        RollbackData rd = myPendingQueue.getMetaData(eid);
        if (rd != null)
        {
            redeliveryCount = rd.getRedeliveryCount();
        }
        return redeliveryCount;        
    }

    public long getLength()
    {
        return myOutstandingQueue.size();
    }

    public boolean isEmpty()
    {
        return myOutstandingQueue.isEmpty();
    }

    public boolean hasOutstandingEvent(long anEID)
    {
        return myOutstandingQueue.contains(anEID);
    }

    public long getFirstKey()
    {
        // There is no empty check, unlike getNextAvailable; on an empty queue the result is
        // whatever peek returns.
        return myOutstandingQueue.peek();
    }

    public long getLastKey()
    {
        return myOutstandingQueue.last();
    }
    
    public void clearAll()
    {
        clearAll(false);
    }

    /**
     * Empties both queues and purgeReadyList whatever maintainPurgeReadyList says. With false,
     * registered consumers and their own queues stay as they are, even though the pending queue is
     * now empty.
     */
    public void clearAll(boolean shouldClearConsumers)
    {
        myOutstandingQueue.clear();
        myPendingQueue.clear();
        purgeReadyList.clear();

        if (shouldClearConsumers)
        {
            myTransientLists.clear();
        }

        myStatus.setLastWrite(fTimer.currentTimeMillis());
    }

    /**
     * Clears aStartEID from both queues without adding it to purgeReadyList, then walks the
     * outstanding queue up to anEndEID inclusive. Each visited eid is cleared from both queues and
     * added to purgeReadyList. Eids that are only pending, other than aStartEID, are not visited.
     * Example: outstanding {5,7,9,12} with clear(5,10) clears 5, then 7 and 9, and stops at 12.
     */
    public void clear(long aStartEID, long anEndEID)
    {
        myOutstandingQueue.clear(aStartEID);
        myPendingQueue.clear(aStartEID);

        long nextEID = myOutstandingQueue.nextFrom(aStartEID);
        while (nextEID != -1 && nextEID <= anEndEID)
        {
            // Each eid is cleared before nextFrom is called on it, so the walk always moves on to
            // a later eid.
            myOutstandingQueue.clear(nextEID);
            myPendingQueue.clear(nextEID);
            if (maintainPurgeReadyList)
            {
                purgeReadyList.add(nextEID);
            }
            nextEID = myOutstandingQueue.nextFrom(nextEID);
        }

        myStatus.setLastWrite(fTimer.currentTimeMillis());
    }

    /**
     * Only the outstanding queue and purgeReadyList are touched; a pending copy of the eid stays
     * in place.
     */
    public boolean remove(long eid)
    {
        if (maintainPurgeReadyList)
        {
            purgeReadyList.clear(eid);
        }
        return myOutstandingQueue.clear(eid);
    }

    /**
     * Register the specified consumer
     * 
     * @param aId the consumer id
     * @param isAsync is async consumer
     * @param tmpConsumers the window size
     */
    public void register(String aId, boolean isAsync, int tmpConsumers, boolean autoAck)
    {
        ConsumerDetails details = myTransientLists.get(aId);
        if (details == null)
        {
            fVolatileLongOrderedQueue<RollbackData> eventsQueue = new fVolatileLongOrderedQueue<RollbackData>(myBitSetSize);
            details = new ConsumerDetails(myStatus.addConnection(aId, isAsync, tmpConsumers), eventsQueue, tmpConsumers, autoAck);
            myTransientLists.put(aId, details);
            if (fConstants.logger.isInfoEnabled()) {
            	fConstants.logger.info(LOG_PREFIX + myName + " Registered consumer " + aId +
            		    ", async: " + isAsync + 
            		    ", windowSize: " + details.getWindowSize() + 
            		    ", autoAck: " + details.isAutoAck() + 
            		    ", total consumers: " + myTransientLists.size());
            }
        }

    }

    /**
     * The specified event has been added to the a durable
     * 
     * @param anEID the events id
     */
    public void eventAdded(long anEID, boolean outstandingEvent)
    {
        if (anEID > startEID)
        {
            if (outstandingEvent)
            {
                if (storeTraceLogger.isTraceEnabled())
                {
                    storeTraceLogger.trace(LOG_PREFIX + "Adding event on " + myName + ". " + EventTraceLoggerContext.eidFormat(anEID), CLASS_NAME);
                }
                myOutstandingQueue.add(anEID);
                myStatus.setLastWrite(fTimer.currentTimeMillis());
            }
            else
            {
                if (maintainPurgeReadyList)
                {
                    purgeReadyList.add(anEID);
                }
            }
        }
    }

    /**
     * Removes the eid from both shared queues and purgeReadyList but not from any consumer's own
     * queue.
     */
    public void eventDeleted(long anEID)
    {
        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace(LOG_PREFIX + "Deleting event from " + myName + ". " + EventTraceLoggerContext.eidFormat(anEID), CLASS_NAME);
        }
        if (maintainPurgeReadyList)
        {
            purgeReadyList.clear(anEID);
        }
        myOutstandingQueue.clear(anEID);
        myPendingQueue.clear(anEID);
        myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    
    /**
     * Return the size of the window left, queue size minus the number of events already outstanding to the channel
     * 
     * @param aChannel channel to check
     * @return the size of the queue left in the window, -1 if the channel doesn't exist
     */
    public int getFreeEventSize(String aChannel)
    {
        ConsumerDetails details = myTransientLists.get(aChannel);
        if ( details == null)
        {
            return -1;
        }
        return details.getWindowSize() - details.getPendingEventsSize();
    }


    /**
     * Clear the specified consumer
     * 
     * @param name the recipient id
     * @param reallyRollback Support ability to rollback or ack all messages in a consumer
     */
    public ClearConsumerResult clearConsumer(String name, boolean reallyRollback)
    {
        ClearConsumerResult roll = null;
        ConsumerDetails details = myTransientLists.get(name);
        if (details != null)
        {
            // The consumer's eids are copied into an array first, so the loops below do not
            // iterate its queue while details.rollback or details.ack act on it.
            long[] rollEids = new long[details.getPendingEventsSize()];

            int ev = 0;
            Iterator<Long> it = details.pendingEvents().iterator();
            while (it.hasNext())
            {
                rollEids[ev] = it.next();
                ev++;
            }

            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Clearing consumer and " + (reallyRollback ? "rolling " : "acking") + " events. consumerId=" + name + ", " + EventTraceLoggerContext.eidFormat(rollEids), CLASS_NAME);
            }
            if (reallyRollback)
            {
                roll = new ClearConsumerResult(name, rollEids, ClearConsumerOperation.ROLLBACK);
                for (long eid : rollEids)
                {
                    details.rollback(eid);
                    // The shared queues are updated per eid after the consumer's own record, the
                    // same pairing as rollback(String).
                    rollbackEvent(eid);
                }
            }
            else
            {
                roll = new ClearConsumerResult(name, rollEids, ClearConsumerOperation.ACK);
                for (long eid : rollEids)
                {
                    details.ack(eid);
                    acknowledgeEvent(eid);
                }
            }

            myTransientLists.remove(name);
            if (fConstants.logger.isInfoEnabled()) {
            	fConstants.logger.info(LOG_PREFIX + myName + " Cleared consumer " + name +
            		    ", total consumers: " + myTransientLists.size());
            }
            
            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("StoreIndex> Destroying Volatile TX Queue. uniqueID=" + name + ", currentSize=" + myTransientLists.size(), CLASS_NAME);
            }
        }

        // The connection is removed even for an unknown consumer; that case returns a ROLLBACK
        // result with an empty eid array.
        myStatus.removeConnection(name);
        if (roll == null)
        {
            return new ClearConsumerResult(name, new long[0], ClearConsumerOperation.ROLLBACK);
        }
        return roll;
    }
    
    /**
     * Clear the MR consumer
     */
    public ClearConsumerResult clearMasterRealmConsumer()
    {
        // Picks the first master-realm consumer in registration order and clears it with rollback.
        // Returns null when there is none.
        String clientId = null;
        for (String consumer: myTransientLists.keySet())
        {
            ConsumerDetails details = myTransientLists.get(consumer);
            if (details.isMasterRealmConsumer())
            {
                clientId = consumer;
                break;
            }
        }
        if (clientId != null)
        {
            return clearConsumer(clientId, true);
        }
        return null;
    }

    public ClearConsumerResult clearConsumer(String name)
    {
        // Auto-ack consumers have their eids acknowledged and all others have them rolled back. An
        // unknown name takes the rollback path, which only removes its status connection.
        ConsumerDetails details = getConsumerDetails(name);
        boolean rollbackMessages = true;
        if (details != null)
        {
            rollbackMessages = !details.isAutoAck();
        }
        return clearConsumer(name, rollbackMessages);
    }

    /**
     * Returns 1 only when the consumer held the eid and details.rollback accepted it; negative
     * eids and unknown consumers give 0. The shared rollback runs only after the consumer's own
     * rollback succeeds.
     */
    public int rollbackEvent(String aChannel, long anEid)
    {
        int rollCount = 0;
        ConsumerDetails details = myTransientLists.get(aChannel);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Rolling back an event we have no record of, consumer " + aChannel + ", eid = " + anEid);
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to rollback event, consumer not found. , consumerId=" + aChannel + ", " + EventTraceLoggerContext.eidFormat(anEid), CLASS_NAME);
            }
        }
        else
        {
            if (anEid >= 0)
            {
                if (details.rollback(anEid))
                {
                    rollbackEvent(anEid);
                    traceRollback(anEid, aChannel);
                    rollCount++;
                }
            }
        }
        return rollCount;
    }
    
    /**
     * Only the given ids are searched, in list order, and the first consumer whose queue holds eid
     * wins. Returns null when none matches.
     */
    public String getConsumerIdByEID (long eid, List<String> consumerIds)
    {
        String recipientname = null;
        for (String channelname:consumerIds)
        {
            ConsumerDetails details = myTransientLists.get(channelname);
            if (details != null)
            {
                if (details.getQueue().contains(eid))
                {
                    return channelname;
                }
            }
        }
        return recipientname;
    }


    /**
     * Rollback the specified events for the specified consumer
     * 
     * @param consumer the consumer name
     * @param eids the events to rollback
     * @return the number rolled back
     */
    public int rollbackEvents(String consumer, long[] eids)
    {
        int rollsize = 0;

        ConsumerDetails details = myTransientLists.get(consumer);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Rolling back event(s) we have no record of, consumer " + consumer + ", eids = " + Arrays.toString(eids));
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to rollback events, consumer not found. , consumerId=" + consumer + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
        }
        else
        {
            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rolling back events for consumer. consumerId=" + consumer + ", toRollCount=" + eids.length + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                if (eid >= 0)
                {
                    if (details.rollback(eid))
                    {
                        rollbackEvent(eid);
                        rollsize++;
                    }
                }
            }
        }
        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Rolled back events. consumerId=" + consumer + ", rolledCount=" + rollsize, CLASS_NAME);
        }
        return rollsize;
    }
    
    /**
     * Rolls back all outstanding events
     */
    public void rollbackAllEvents()
    {
        // Captured before draining so the log can report how many were rolled back.
        long pendingSize = myPendingQueue.size();

        while (myPendingQueue.size() != 0)
        {
            long eid = myPendingQueue.peek();
            RollbackData rd = myPendingQueue.getMetaData(eid);
            // poll runs inside the comparison, so the head is removed even when the ids differ; a
            // mismatch is only logged.
            if (eid != myPendingQueue.poll().longValue())
            {
                fConstants.logger.info(LOG_PREFIX + myName + " Peeked and polled eids do not match while rolling back all events");
            }
            myOutstandingQueue.add(eid);
            if (rd != null)
            {
                rd.incrementRedeliveryCount();
                myOutstandingQueue.putMetaData(eid, rd);
            }
        }

        myTransientLists.clear();
        long storeSize = myOutstandingQueue.size();
        myStatus.clearConnections();
        // The long size is narrowed to int for the status.
        myStatus.setStoreSize((int) storeSize);
        myStatus.setLastRead(fTimer.currentTimeMillis());

        if (fConstants.logger.isInfoEnabled()) {
        	fConstants.logger.info(LOG_PREFIX + myName + " Reset for all outstanding events, Rolled back " + pendingSize + " events, now have " + storeSize + " events pending delivery");
        }
    }

    /**
     * Acknowledge an event
     * 
     * @param aChannel the recipient id
     * @param anEid the event id to acknowledge
     * @return the number acknowledged
     */
    public int acknowledgeEvent(String aChannel, long anEid)
    {
        int ackSize = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());

        ConsumerDetails details = myTransientLists.get(aChannel);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Acknowledging an event we have no record of, consumer " + aChannel + ", eid = " + anEid);
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to acknowledge event, consumer not found. , consumerId=" + aChannel + ", " + EventTraceLoggerContext.eidFormat(anEid), CLASS_NAME);
            }
        }
        else
        {
            if (anEid >= 0)
            {
                if (details.ack(anEid))
                {
                    myPendingQueue.clear(anEid);
                    if (maintainPurgeReadyList)
                    {
                        purgeReadyList.add(anEid);
                    }
                    traceAck(anEid, aChannel);
                    ackSize++;
                }
            }
        }
        return ackSize;
    }

    /**
     * Acknowledge the specified events for the specified consumer
     * 
     * @param channel the consumer name
     * @param eids the events to acknowledge
     * @return the number acked_
     */
    public int acknowledgeEvents(String channel, long[] eids)
    {
        int acksize = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());

        ConsumerDetails details = myTransientLists.get(channel);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Acknowledging event(s) we have no record of, consumer " + channel + ", eids = " + Arrays.toString(eids));
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to acknowledge events, consumer not found.  consumerId=" + channel + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
        }
        else
        {
            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Acknowledging events for consumer. consumerId=" + channel + ", toAckCount=" + eids.length + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                if (eid >= 0)
                {
                    if (details.ack(eid))
                    {
                        myPendingQueue.clear(eid);
                        if (maintainPurgeReadyList)
                        {
                            purgeReadyList.add(eid);
                        }
                        acksize++;
                    }
                }
            }
        }
        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Acknowledged events. consumerId=" + channel + ", ackCount=" + acksize, CLASS_NAME);
        }
        return acksize;
    }
    
    
    /**
     * Rollback events from the specified EID
     * 
     * @param channel the consumer name
     * @param eid the event to rollback from
     * @return the number rolledback
     */
    public int rollbackEventsStartingFrom(String channel, long eid)
    {
        int rollsize = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());

        ConsumerDetails details = myTransientLists.get(channel);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Rolling back event(s) we have no record of, consumer " + channel + ", eid >= " + eid);
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to rollback events, consumer not found.  consumerId=" + channel + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
        }
        else
        {
            fLongOrderedQueue queue = details.getQueue();
            ArrayList<Long> eids = new ArrayList<Long>();
            getEidsStartingFrom(eids, queue, eid);

            
            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rollback events. startEID=" + eid +", consumerId=" + channel + ", eventsToRoll=" + eids.size(), CLASS_NAME);
            }
            for (long anEid : eids)
            {
                if (anEid >= 0)
                {
                    if (details.rollback(anEid))
                    {
                        rollbackEvent(anEid);
                        rollsize++;
                    }
                }
            }
        }

        return rollsize;
    }

    /**
     * Acknowledge up to the specified events for the specified consumer
     * 
     * @param channel the consumer name
     * @param eid the event to stop acknowledging before
     * @return the number acked_
     */
    public int acknowledgeUpToEvent(String channel, long eid)
    {
        int acksize = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());

        ConsumerDetails details = myTransientLists.get(channel);
        if (details == null)
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Acknowledging event(s) we have no record of, consumer " + channel + ", eid <= " + eid);
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to acknowledge events up to and including given EID, consumer not found.  consumerId=" + channel + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
        }
        else
        {
            fLongOrderedQueue queue = details.getQueue();
            ArrayList<Long> eids = new ArrayList<Long>();
            getEidsUpToEvent(eids, queue, eid);

            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Acknowledging events. upToAndIncluding="+ eid +", consumerId=" + channel + ", eventsToAck=" + eids.size(), CLASS_NAME);
            }
            for (long anEid : eids)
            {
                if (anEid >= 0)
                {
                    if (details.ack(anEid))
                    {
                        myPendingQueue.clear(anEid);
                        if (maintainPurgeReadyList)
                        {
                            purgeReadyList.add(anEid);
                        }
                        acksize++;
                    }
                }
            }
        }

        return acksize;
    }

    /**
     * Has reached max pending events
     * 
     * @param aChannelId the recipient
     * @return true at max events
     */
    public boolean atMaxPending(String aChannelId)
    {
        ConsumerDetails details = myTransientLists.get(aChannelId);
        if (details == null)
        {
            return false;
        }
        return details.getPendingEventsSize() >= details.getWindowSize();
    }

    /**
     * Move the specified event from the outstanding list to the transactional
     * list
     * 
     * @param aChannelId the recipient
     * @param anEid the event to tx
     * @return the redelivery count, or -1 if the event was not allocated
     */
    public long allocateEvent(String aChannelId, long anEid, boolean keepRedeliveryCount)
    {

        if (!myOutstandingQueue.contains(anEid))
        {
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Can't find event to allocate. " + EventTraceLoggerContext.eidFormat(anEid) + ", consumerId=" + aChannelId, CLASS_NAME);
            }
            return -1;
        }
        ConsumerDetails details = myTransientLists.get(aChannelId);
        if (details == null)
        {
            fConstants.logger.warn("Unable to allocate event : " + aChannelId + " EID:" + anEid);
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Can't find consumer. consumerId=" + aChannelId + ", " + EventTraceLoggerContext.eidFormat(anEid), CLASS_NAME);
            }
            return -1;
        }

        if (details.getPendingEventsSize() >= details.getWindowSize())
        {
            if (fConstants.logger.isWarningEnabled()) {
            	fConstants.logger.warn("Exceeded window for : " + aChannelId + " EID:" + anEid + " Window:" + details.getWindowSize() + " Current:" + details.getPendingEventsSize());
            }
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Exceeded window for consumer. " + EventTraceLoggerContext.eidFormat(anEid) + ", consumerId=" + aChannelId + ", queueSize="+details.getQueue().size()+", window="+details.getWindowSize(), CLASS_NAME);
            }
            
            return -1;
        }

        long rcount = 0;
        RollbackData rollbackData = null;
        // With keepRedeliveryCount false the outstanding metadata is not copied to pending and the
        // method returns 0.
        if (keepRedeliveryCount)
        {
            rollbackData = myOutstandingQueue.getMetaData(anEid);
            if (rollbackData != null)
            {
                rcount = rollbackData.getRedeliveryCount();
            }
        }

        // Pending and the consumer record the eid, and the metadata is copied, before the
        // outstanding entry is cleared.
        myPendingQueue.add(anEid);
        details.allocate(anEid);
        if (rollbackData != null)
        {
            myPendingQueue.putMetaData(anEid, rollbackData);
        }
        myOutstandingQueue.clear(anEid);

        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Allocated event. consumerId=" + aChannelId + ", redeliveryCount=" + rcount + ", " + EventTraceLoggerContext.eidFormat(anEid), CLASS_NAME);
        }
        return rcount;
    }

    /**
     * Returns the current store status
     * 
     * @return the fStoreIndexStatus instance
     */
    public fStoreIndexStatus getStatus()
    {
        Iterator<fStoreIndexConnectionStatus> itr = myStatus.getConnectionIterator();
        while (itr.hasNext())
        {
            fStoreIndexConnectionStatus status = itr.next();
            if (myTransientLists.get(status.getUniqueID()) != null)
            {
                status.setTransactionDepth(myTransientLists.get(status.getUniqueID()).getPendingEventsSize());
            }
        }
        return myStatus;
    }

    public Collection<Long> getPendingIndex(String aChannelId)
    {
        ConsumerDetails details = myTransientLists.get(aChannelId);
        if (details != null)
        {
            return details.pendingEvents();
        }
        // null, not an empty collection, for an unknown consumer.
        return null;
    }

    public ConsumerDetails getConsumerDetails(String aChannelId)
    {
        return myTransientLists.get(aChannelId);
    }

    /**
     * Shared half of an acknowledgement: it does not touch any consumer's queue, so callers such
     * as acknowledge and clearConsumer call details.ack themselves.
     */
    public void acknowledgeEvent(long eid)
    {
        myPendingQueue.clear(eid);
        if (maintainPurgeReadyList)
        {
            purgeReadyList.add(eid);
        }
    }

    /**
     * Shared half of a rollback. An eid that is not pending is only logged. Otherwise it returns
     * to outstanding with its redelivery count raised by one, so an eid rolled back twice carries
     * 2. allocateEvent with keepRedeliveryCount true then returns that value.
     */
    public void rollbackEvent(long eid)
    {
        if (myPendingQueue.contains(eid))
        {
            myOutstandingQueue.add(eid);
        }
        else
        {
            fConstants.logger.info(LOG_PREFIX + myName + " Rollback for an event we have no record of, this typically means the event has been purged or removed from the Shared Durable, unable to rollback");
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to rollback event, the event is not marked as pending acknowledgement/rollback. " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
            }
            return;
        }

        RollbackData rollbackData = myPendingQueue.getMetaData(eid);
        if (rollbackData == null)
        {
            // Missing metadata is replaced by a fresh RollbackData, so every rolled-back eid has
            // metadata on the outstanding queue afterwards.
            rollbackData = new RollbackData();
        }

        rollbackData.incrementRedeliveryCount();
        myOutstandingQueue.putMetaData(eid, rollbackData);

        // Pending is cleared only after its metadata has been moved to outstanding.
        myPendingQueue.clear(eid);
        myStatus.setLastRead(fTimer.currentTimeMillis());
    }

    /**
     * Each queue is tagged with its IndexType before it is written, so clusterRecoveryRead can
     * send each section to the right queue.
     */
    public void clusterRecoveryWrite(fLongOrderedQueueSerialize serial) throws Exception
    {
        serial.setIndexType(IndexType.outstanding);
        myOutstandingQueue.writeExternal(serial);
        serial.setIndexType(IndexType.transactional);
        myPendingQueue.writeExternal(serial);
    }

    public void clusterRecoveryRead(fLongOrderedQueueDeserialize deserial) throws Exception
    {
        // Any type other than outstanding is read into the pending queue.
        if (deserial.getIndexType() == IndexType.outstanding)
        {
            myOutstandingQueue.readExternal(deserial);
        }
        else
        {
            myPendingQueue.readExternal(deserial);
        }
    }

    /**
     * Registers channelId with one entry for every pending eid, logged as the master realm
     * consumer, and replaces any existing entry for that id. Its window of -1 makes atMaxPending
     * true and makes allocateEvent refuse it. It then rebuilds purgeReadyList against the current
     * queues.
     */
    public void rebuildVolatileList(String channelId)
    {
        fVolatileLongOrderedQueue<RollbackData> eventsQueue = new fVolatileLongOrderedQueue<RollbackData>(myBitSetSize);
        ConsumerDetails details = new ConsumerDetails(myStatus.addConnection(channelId, true, -1), eventsQueue, -1, false, true);

        for (long pendingEvent : myPendingQueue)
        {
            eventsQueue.offer(pendingEvent);
        }
        myTransientLists.put(channelId, details);
        if (fConstants.logger.isInfoEnabled()) {
        	fConstants.logger.info(LOG_PREFIX + myName + " Registered master realm consumer " + channelId +
        		    ", async: " + true + 
        		    ", windowSize: " + details.getWindowSize() + 
        		    ", autoAck: " + details.isAutoAck());
        }
        rebuildPurgeReadyList();
        if (storeTraceLogger.isTraceEnabled())
        {
            storeTraceLogger.trace("Volatile index rebuilt. Consumer details list size=" + myTransientLists.size(), CLASS_NAME);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Outstanding:").append(myOutstandingQueue.toString());
        sb.append("\n").append("Transaction:").append(myPendingQueue.toString());
        for (ConsumerDetails d : myTransientLists.values())
        {
            sb.append("\t").append(d.toString()).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Open a bitset file given the name
     * 
     * @param aName
     *            file name
     */
    protected abstract fLongOrderedQueue<RollbackData> openOrCreate(String aName, fEventManager aManager, long aStartEID, fFilter aFilter);
    /**
     * Called once, at the end of the constructor.
     */
    protected abstract void startUpReset();

    /**
     * Rollback all outstanding events for the given consumer.
     * 
     * @param channelUniqueQueueId the consumer id
     * @return the number of events rolled back
     */
    public int rollback(String channelUniqueQueueId)
    {
        int rolled = 0;
        ConsumerDetails details = myTransientLists.get(channelUniqueQueueId);
        if (details != null)
        {
            long eids[] = new long[details.getPendingEventsSize()];

            int ev = 0;
            for (final long id : details.pendingEvents())
            {
                eids[ev] = id;
                ev++;
            }

            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Rolling back all events for the consumer. consumerId=" + channelUniqueQueueId + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                details.rollback(eid);
                rollbackEvent(eid);
                rolled++;
            }
            details.clearPendingEvents();
        }
        else
        {
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("StoreIndex> Failed to roll all events for consumer, because the consumer doesn't exist. consumerId=" + channelUniqueQueueId, CLASS_NAME);
            }
        }
        return rolled;
    }

    /**
     * Acknowledge all outstanding events for the given consumer.
     * 
     * @param channelUniqueQueueId the consumer id
     * @return the number of events acknowledged
     */
    public int acknowledge(String channelUniqueQueueId)
    {
        int ackd = 0;
        ConsumerDetails details = myTransientLists.get(channelUniqueQueueId);
        if (details != null)
        {
            fLongOrderedQueue queue = details.getQueue();
            // The array is sized from the consumer's queue and filled from that same queue, and
            // the queue is cleared after the loop.
            long eids[] = new long[details.getQueue().size()];

            int ev = 0;
            for (final long id : details.getQueue())
            {
                eids[ev] = id;
                ev++;
            }

            if (storeTraceLogger.isTraceEnabled())
            {
                storeTraceLogger.trace("Acknowledging all events for the consumer. consumerId=" + channelUniqueQueueId + ", " + EventTraceLoggerContext.eidFormat(eids), CLASS_NAME);
            }
            for (long eid : eids)
            {
                details.ack(eid);
                acknowledgeEvent(eid);
                ackd++;
            }
            queue.clear();
        }
        else
        {
            if (storeTraceLogger.isWarnEnabled())
            {
                storeTraceLogger.warn("Failed to acknowledge all events for consumer," + "because consumer is not found.  consumerId=" + channelUniqueQueueId, CLASS_NAME);
            }
        }
        return ackd;
    }

    /**
     * Pauses the monitor
     */
    public void pause()
    {
        myMonitor.pause();
    }

    /**
     * Resume the monitor
     */
    public void resume()
    {
        myMonitor.resume();
    }
    
    /**
     * Returns the pending sequence of events
     * @param channelId the specified channel id
     * @param eid the specified event id
     * @param upTo Include all the events up to and including <code>eid</code> and all the events after eid if passed false
     * @return an array of eids
     */
    public long[] getPendingEidSequence(String channelId, long eid, boolean upTo)
    {
        ConsumerDetails details = myTransientLists.get(channelId);
        if (details != null)
        {
            fLongOrderedQueue queue = details.getQueue();
            ArrayList<Long> eids = new ArrayList<Long>();
            if (upTo)
            {
                getEidsUpToEvent(eids, queue, eid);
            }
            else
            {
                getEidsStartingFrom(eids, queue, eid);
            }
            
            long[] results = new long[eids.size()];
            for (int i=0;i<eids.size();i++)
            {
                results[i] = eids.get(i);
            }
            return results;
        }
        else
        {
            fConstants.logger.info(LOG_PREFIX + myName + " could not find ConsumerDetails with id: " + channelId + " to retrieve event eids.");
            return new long[0];
        }
    }

    
    /**
     * Stops at the first eid above the limit, relying on the queue's ascending order.
     */
    private void getEidsUpToEvent(List<Long> eids, fLongOrderedQueue queue, long eid)
    {
        Iterator<Long> it= queue.iterator();
        
        while (it.hasNext())
        {
            long eventId = it.next();
            if (eventId > eid)
            {
                break;
            }
            eids.add(eventId);
        }
    }
    
    /**
     * Walks the whole queue, since the events to keep are at its end.
     */
    private void getEidsStartingFrom(List<Long> eids, fLongOrderedQueue queue, long eid)
    {
        Iterator<Long> it= queue.iterator();
        
        while (it.hasNext())
        {
            long eventId = it.next();
            // the queue is ordered ascending, so skip the events before the start
            if (eventId < eid)
            {
                continue;
            }
            eids.add(eventId);
        }
    }

    /**
     * Written only on the single-eid acknowledge path.
     */
    private void traceAck(long eid, String channelname)
    {
        if (storeTraceLogger.isInfoEnabled())
        {
            storeTraceLogger.info("Acknowledged event for consumer. consumerId=" + channelname + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
        }
    }

    private void traceRollback(long eid, String channelname)
    {
        if (storeTraceLogger.isInfoEnabled())
        {
            storeTraceLogger.info("Rolled back event for consumer. consumerId=" + channelname + ", " + EventTraceLoggerContext.eidFormat(eid), CLASS_NAME);
        }
    }
    
    /**
     * The list is emptied even when it is not maintained, so it stays empty in that case. Each eid
     * in the store above startEID that is in neither queue becomes purge-ready. The iterator is
     * closed after the loop. A rebuild taking over 1000 ms, for example 1500 ms, is reported at
     * WARN instead of INFO.
     */
    protected void rebuildPurgeReadyList()
    {
        purgeReadyList.clear();
        if (!maintainPurgeReadyList)
        {
            return;
        }
        final long timeMillis = fTimer.currentTimeMillis();
        fEventIterator eventIter = myStore.getEventIterator();
        for (int i = 0; i < eventIter.size(); i++)
        {
            final long eidAtIndex = eventIter.keyAt(i);
            if (eidAtIndex > startEID && (!myOutstandingQueue.contains(eidAtIndex) && !myPendingQueue.contains(eidAtIndex)))
            {
                purgeReadyList.add(eidAtIndex);
            }
        }
        eventIter.close();
        
        final long took = fTimer.currentTimeMillis() - timeMillis;
        
        fLogLevel logLevel = fLogLevel.INFO;
        if (took > 1000)
        {
            logLevel = fLogLevel.WARN;
        }
        if (fConstants.logger.canLog(logLevel))
        {
            fConstants.logger.report(logLevel, "StoreIndex>" + "Purge Ready List rebuilt for durable:" + myName + ". Size: " + purgeReadyList.size() + " First EID: " + purgeReadyList.peek() + ", Last EID:" + purgeReadyList.last() + 
                                                  ". Took: " + took);
        }
    }

    @Override
    public Collection<Long> getPurgeReadyList()
    {
        // Returns the live list itself, so callers see later changes made by this index.
        return purgeReadyList;
    }

}
