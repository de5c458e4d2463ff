/*
 * Wraps another event index manager and forwards calls to it, logging each call's arguments and
 * usually its result through the foundation logger. Most forwarded calls are bracketed by
 * beginAccess and completeAccess. These use an atomic flag to notice when two calls overlap, and
 * then print both the earlier caller's captured stack and the current one. The flag only detects
 * overlap and never blocks, so concurrent calls still reach the wrapped manager. After allocation
 * or a single acknowledgement, the wrapper also checks the wrapped manager's pending index and
 * logs a FAILED line when the event's presence does not match the operation.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.store.index.ClearConsumerResult;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class fDebugIndexManager extends fEventIndexManager
{
    /**
     * The manager every delegated call goes to. Its store is handed to the superclass, so the
     * inherited close and destroy remove this wrapper object, not the delegate, from that same
     * store.
     */
    private final fEventIndexManager myManager;
    /**
     * True while a guarded call is in progress; it is shared across threads and not tied to the
     * thread that set it.
     */
    private final AtomicBoolean access = new AtomicBoolean(false);
    /**
     * Holds the stack of the call that set the access flag, so an overlapping caller can print
     * where the earlier access came from; null once a guarded call completes.
     */
    private Exception active;

    public fDebugIndexManager(fEventIndexManager aManager)
    {
       super(aManager.myStore);
        myManager = aManager;
       
    }

    public String getName()
    {
        try
        {
            beginAccess();
            // The delegate's name is fetched twice, once for the log line and once for the return
            // value.
            debug("getName() -> "+myManager.getName());
            return myManager.getName();
        }
        finally
        {
            completeAccess();
        }

    }

    public long allocateEvent(String consumerName, long eid, boolean isRollback)
    {
        try
        {
            beginAccess();
            long res = myManager.allocateEvent(consumerName, eid, isRollback);
            debug("allocateEvent(" + consumerName + "," + eid + ") -> " + res);
            // A result of -1 is treated as the consumer's window being exhausted, so no
            // pending-index check is made for it.
            if (res == -1L)
            {
                debug("Client has exhausted the window size, unable to allocate the event");
            }
            else
            {
                // A successful allocation must leave the event in the consumer's pending index.
                // The check goes straight to the delegate rather than through this wrapper's
                // getPendingIndex, so it does not re-enter beginAccess and report itself as
                // overlapping access.
                if (!myManager.getPendingIndex(consumerName).contains(eid))
                {
                    debug("FAILED!!!!!  allocateEvent(" + consumerName + "," + eid + ") -> " + res + 
                          " Failed to allocate event : "+eid);
                }
            }
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public int acknowledgeEvent(String consumerName, long eid)
    {
        try
        {
            beginAccess();
            int res = myManager.acknowledgeEvent(consumerName, eid);
            debug("acknowledgeEvent(" + consumerName + "," + eid + ") -> " + res);
            
           
            // Runs whatever the result: a successful acknowledgement must have removed the event
            // from the consumer's pending index, so finding it still there logs the FAILED line.
            if (myManager.getPendingIndex(consumerName).contains(eid))
            {
                debug("FAILED!!!!!  acknowledgeEvent(" + consumerName + "," + eid + ") -> " + res + 
                        " Failed to acknowledge event : "+eid);
            }
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public int acknowledgeEvents(String consumerName,long[] eids)
    {
        try
        {
            beginAccess();
            // The log building below reads eids.length, so a null array fails after the delegate
            // returns even if the delegate accepted it.
            int res = myManager.acknowledgeEvents(consumerName, eids);
            String msg="";
            // A result that differs from the number of eids means some events were not allocated
            // to this connection. For eids {5,6,7} and res 2 the line reads "Events not allocated
            // to connection acknowledgeEvents(c,3 [5,6,7,]) -> 2".
            if(res != eids.length){
                msg="Events not allocated to connection acknowledgeEvents(" + consumerName + "," + eids.length + " [";
            }else{
                msg="acknowledgeEvent(" + consumerName + ",[";
            }
                
            for(int i=0;i<eids.length;i++){
                msg+=eids[i]+",";
            }
            msg+="]) -> " + res;
            debug(msg);
           
                    
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public int acknowledgeUpToEvent(String consumerName, long eid)
    {
        return 0;
    }

    public boolean atMaxPending(String consumerName)
    {
        try
        {
            beginAccess();
            boolean res = myManager.atMaxPending(consumerName);
            debug("atMaxPending(" + consumerName + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public long getEventDepth()
    {
        try
        {
            beginAccess();
            long res = myManager.getEventDepth();
            debug("getEventDepth() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getUnAcknowledgeDepth()
    {
        try
        {
            beginAccess();
            long res = myManager.getUnAcknowledgeDepth();
            debug("getUnAcknowledgeDepth() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getUnAcknowledgeDepth(String consumerName)
    {
        try
        {
            beginAccess();
            long res = myManager.getUnAcknowledgeDepth(consumerName);
            debug("getUnAcknowledgeDepth(" + consumerName + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getLastAck()
    {
        try
        {
            beginAccess();
            long res = myManager.getLastAck();
            debug("getLastAck() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long get(String consumerName, long eid)
    {
        try
        {
            beginAccess();
            long res = myManager.get(consumerName, eid);
            debug("get(" + consumerName + "," + eid + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public String getConsumerIdByEID(long eid, List<String> acls)
    {
        return null;
    }

    public long getNextAvailable()
    {
        try
        {
            beginAccess();
            long res = myManager.getNextAvailable();
            debug("getNextAvailable() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public int rollback(String consumerName)
    {
        try
        {
            beginAccess();
            int res = myManager.rollback(consumerName);
            debug("rollback(" + consumerName + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public int rollbackEvent(String consumerName, long eid)
    {
        try
        {
            beginAccess();
            int res = myManager.rollbackEvent(consumerName, eid);
            debug("rollbackEvent(" + consumerName + "," + eid + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public int rollbackEvents(String consumerName, long[] eids)
    {
        try
        {
            beginAccess();
            int res = myManager.rollbackEvents(consumerName, eids);
            String msg = "rollbackEvents(" + consumerName + ",[";
            // Each eid is appended with a trailing comma, so eids {4,9} with res 2 give
            // "rollbackEvents(c,[4,9,]) -> 2".
            for (long eid : eids)
            {
                msg += eid + ",";
            }
            msg += "]) -> " + res;
            debug(msg);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public int rollbackEventsStartingFrom(String consumer, long startingEid)
    {
        return 0;
    }

    public ClearConsumerResult clearConsumer(String consumerName, boolean msgsInTransit)
    {
        try
        {
            beginAccess();
            ClearConsumerResult res = myManager.clearConsumer(consumerName, msgsInTransit);
            // The delegate's result must be non-null, since getEids is called on it directly
            // before it is returned.
            long[] eids = res.getEids();
            String msg = "clearConsumer(" + consumerName + ", " + msgsInTransit + ") -> [";
            // A null or empty eid array yields "clearConsumer(c, true) -> []"; eids {3,4} yield
            // "clearConsumer(c, true) -> [3,4,]".
            if ((eids != null) && (eids.length > 0))
            {
                for (int index = 0; index < eids.length; index++)
                {
                    msg += eids[index] + ",";
                }
            }
            msg += "]";
            debug(msg);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public ClearConsumerResult clearMasterRealmConsumer()
    {
        try
        {
            beginAccess();
            ClearConsumerResult res = myManager.clearMasterRealmConsumer();
            // Same formatting as the two-argument clearConsumer, with a null or empty array logged
            // as "[]".
            long[] eids = res.getEids();
            String msg = "clearMasterRealmConsumer() -> [";
            if ((eids != null) && (eids.length > 0))
            {
                for (int index = 0; index < eids.length; index++)
                {
                    msg += eids[index] + ",";
                }
            }
            msg += "]";
            debug(msg);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }
    public ClearConsumerResult clearConsumer(String consumerName)
    {
        try
        {
            beginAccess();
            ClearConsumerResult res = myManager.clearConsumer(consumerName);
            long[] eids = res.getEids();
            // Unlike the two-argument form, this line also includes the result's type before the
            // eid list.
            String msg = "clearConsumer(" + consumerName + ") -> "+res.getType()+": [";
            if ((eids != null) && (eids.length > 0))
            {
                for (int index = 0; index < eids.length; index++)
                {
                    msg += eids[index] + ",";
                }
            }
            msg += "]";
            debug(msg);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getLength()
    {
        try
        {
            beginAccess();
            long res = myManager.getLength();
            debug("getLength() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getRedeliveryCount(long eid)
    {
        try
        {
            beginAccess();
            long res = myManager.getRedeliveryCount(eid);
            debug("getRedeliveryCount(" + eid + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public boolean hasOutstandingEvent(long eid)
    {
        try
        {
            beginAccess();
            boolean res = myManager.hasOutstandingEvent(eid);
            debug("hasOutstandingEvent(" + eid + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public boolean isEmpty()
    {
        try
        {
            beginAccess();
            boolean res = myManager.isEmpty();
            debug("isEmpty() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public String analyze()
    {
        return null;
    }

    public long[] getPendingEidSequence(String consumerName, long startingEid, boolean includeStartingEid)
    {
        return new long[0];
    }

    public long getFirstKey()
    {
        try
        {
            beginAccess();
            long res = myManager.getFirstKey();
            debug("getFirstKey() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }
   }

    public long getLastKey()
    {
        try
        {
            beginAccess();
            long res = myManager.getLastKey();
            debug("getLastKey() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public void clearAll()
    {
        try
        {
            beginAccess();
            myManager.clearAll();
            debug("clearAll()");
        }
        finally
        {
            completeAccess();
        }

    }

    public void clearAll(boolean flush)
    {
        try
        {
            beginAccess();
            myManager.clearAll(flush);
            debug("clearAll(" + flush + ")");
        }
        finally
        {
            completeAccess();
        }

    }

    public boolean remove(long eid)
    {
        try
        {
            beginAccess();
            boolean res = myManager.remove(eid);
            // The log line carries only the result, not the eid that was removed.
            debug("remove() -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public fStoreIndexStatus getStatus()
    {
        try
        {
            beginAccess();
            // Logged before delegating, so the line appears even if the delegate throws; the
            // returned status itself is not logged.
            debug("getStatus()");
            return myManager.getStatus();
        }
        finally
        {
            completeAccess();
        }
    }

    public void register(String sid, boolean async, int windowSize, boolean autoAck)
    {
        try
        {
            beginAccess();
            // Logged before the delegate runs, and the autoAck flag is left out of the line.
            debug("register(" + sid + "," + async + "," + windowSize + ")");
            myManager.register(sid, async, windowSize, autoAck);
        }
        finally
        {
            completeAccess();
        }

    }

    public void eventAdded(long eid, boolean flush)
    {
        try
        {
            beginAccess();
            myManager.eventAdded(eid, flush);
            // Logged only after the delegate returns, so an addition that throws leaves no log
            // line.
            debug("eventAdded(" + eid + ", " + flush + ")");
        }
        finally
        {
            completeAccess();
        }

    }

    public void eventDeleted(long eid)
    {
        try
        {
            beginAccess();
            myManager.eventDeleted(eid);
            debug("eventDeleted(" + eid + ")");
        }
        finally
        {
            completeAccess();
        }

    }

    public int getFreeEventSize(String consumerName)
    {
        try
        {
            beginAccess();
            int res = myManager.getFreeEventSize(consumerName);
            debug("getFreeEventSize(" + consumerName + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }

    }

    public long getNextAfter(long eid)
    {
        try
        {
            beginAccess();
            long res = myManager.getNextAfter(eid);
            debug("getNextAfter(" + eid + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public void clear(long from, long to)
    {
        try
        {
            beginAccess();
            myManager.clear(from, to);
            debug("clear(" + from + "," + to + ")");
        }
        finally
        {
            completeAccess();
        }

    }

    public ConsumerDetails getConsumerDetails(String consumerName)
    {
        try
        {
            beginAccess();
            debug("getConsumerDetails(" + consumerName + ")");
            return myManager.getConsumerDetails(consumerName);
        }
        finally
        {
            completeAccess();
        }
    }

    public int acknowledge(String consumerName)
    {
        try
        {
            beginAccess();
            int res = myManager.acknowledge(consumerName);
            debug("acknowledge(" + consumerName + ") -> " + res);
            return res;
        }
        finally
        {
            completeAccess();
        }
    }

    public void acknowledgeEvent(long eid)
    {
        try
        {
            beginAccess();
            // Logged before the delegate call, unlike the two-argument acknowledgeEvent, and with
            // no pending-index check afterwards.
            debug("acknowledgeEvent(" + eid + ")");
            myManager.acknowledgeEvent(eid);
        }
        finally
        {
            completeAccess();
        }

    }

    public void rollbackEvent(long eid)
    {
        try
        {
            beginAccess();
            debug("rollbackEvent(" + eid + ")");
            myManager.rollbackEvent(eid);
        }
        finally
        {
            completeAccess();
        }
    }

    public PrimitiveLongQueue getPendingIndex(String consumerName)
    {
        try
        {
            beginAccess();
            // The guard ends when this returns, so the caller's later use of the returned queue is
            // outside the overlap check.
            debug("getPendingIndex(" + consumerName + ")");
            return myManager.getPendingIndex(consumerName);
        }
        finally
        {
            completeAccess();
        }
    }

    public void rollbackAllEvents()
    {
        try
        {
            beginAccess();
            debug("rollbackAllEvents()");
            myManager.rollbackAllEvents();
        }
        finally
        {
            completeAccess();
        }
    }

    public fFilter getFilter()
    {
        // Read directly from the delegate with no access guard and no log line.
        return myManager.getFilter();
    }

    public void setFilter(fFilter filt)
    {
        try
        {
            beginAccess();
            // A null filter throws here, before the delegate is called; the finally block still
            // clears the access flag.
            debug("setFilter(" + filt.toString() + ")");
            myManager.setFilter(filt);
        }
        finally
        {
            completeAccess();
        }
    }

	@Override
	public void clusterRecoveryWrite(PrimitiveLongQueueSerializer serialize) throws Exception
	{
        try
        {
            myManager.clusterRecoveryWrite(serialize);
            // After serialising, the delegate's full toString is logged as a snapshot of its
            // state.
            debug(myManager.toString());
        }
        finally
        {
            completeAccess();
        }
	}

	@Override
	public void clusterRecoveryRead(PrimitiveLongQueueDeserialize deserialize) throws Exception
	{
        try
        {
            myManager.clusterRecoveryRead(deserialize);
            // The delegate's toString is logged after deserialising so the restored state can be
            // compared with the written one.
            debug(myManager.toString());
        }
        finally
        {
            completeAccess();
        }
	}

	@Override
	public void rebuildVolatileList(String consumerName)
	{
        try
        {
            beginAccess();
            myManager.rebuildVolatileList(consumerName);
            debug("rebuildVolatileList(" + consumerName + ")");
            // A second line logs the delegate's toString so the rebuilt state can be inspected.
            debug(myManager.toString());
        }
        finally
        {
            completeAccess();
        }		
	}

	@Override
    public void pause()
	{

	}

	@Override
	public void resume() 
	{

	}

	@Override
	public PrimitiveLongQueue getPurgeReadyList()
	{
		// Forwarded without the access guard or logging.
		return this.myManager.getPurgeReadyList();
	}
	
    /**
     * Not a lock: it only reports overlapping use and then lets the call proceed.
     */
    private void beginAccess()
    {
        // getAndSet returns the previous value. False means no other guarded call was active, so
        // this caller becomes the recorded first access.
        if (!access.getAndSet(true))
        {
            active = new Exception("Initial Access");
            // The stack captured here is what a later overlapping caller prints as the earlier
            // access.
            active.fillInStackTrace();
        }
        else
        {
            Exception current = active;
            // active can be null while the flag is set, for example before the first caller has
            // stored its exception. The method then returns without reporting, since there is no
            // earlier stack to show.
            if (current == null)
            {
                return;
            }
            // Both stacks go to standard error and to the logger, the earlier holder's first and
            // then this caller's.
            current.printStackTrace(System.err);
            Exception ex = new Exception("MultiThreaded access detected");
            ex.fillInStackTrace();
            ex.printStackTrace(System.err);
            fConstants.logger.log(current);
            fConstants.logger.log(ex);
        }
    }

    private void completeAccess()
    {
        // Called from every guarded finally block, so an exception from the delegate cannot leave
        // the flag set and make every later call report overlap. Whichever call finishes clears
        // the flag, even if another overlapping call is still inside.
        access.set(false);
        active = null;
    }

    private void debug(String message)
    {
        // All lines go to the foundation logger's log method with no level, and the store debug
        // flags are not consulted here.
        fConstants.logger.log(message);
    }
}
