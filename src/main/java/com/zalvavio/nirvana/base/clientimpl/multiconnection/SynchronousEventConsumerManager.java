/*
 * Keeps at most one pending request per connection of a store group for synchronous queue pops and
 * channel iteration. requestQueueEvents and requestIterateEvent create a callback wrapper for each
 * connected slot that is free or holds an empty reply, and replace the CountDownLatch with one
 * sized to the requests just made. Replies that land in those wrappers are then read by
 * hasEventReady, getInboundEvent or receiveCacheReturnOutstandingRequests. These hand each
 * published event to the store group's allocateEvent with its connection index and clear the slot.
 * Slot i in the wrapper array, the iterator array and the connection-manager list all refer to
 * connection i of the hidden store list, and a rotating start index spreads reads across
 * connections.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * This class manages the synchronous consumers for stores and iterators
 */

public class SynchronousEventConsumerManager
{
    /**
     * Used as the source tag on the trace lines written by requestQueueEvents.
     */
    private static final String CLASS_NAME = SynchronousEventConsumerManager.class.getSimpleName();

    /**
     * The working store list
     */
    private final StoreGroup storeGroup;
    /**
     * Supplies the per-store attributes whose unique id becomes the target of each pop request.
     */
    private final nStoreManagerHelper storeManagerHelper;
    /**
     * The synchronous event call back wrappers array
     */
    private final nSynchronousConsumerEventCallbackWrapper[] eventCallbackWrappers;
    /**
     * The number of connections
     */
    private final int numberOfConnections;
    /**
     * The connection location
     */
    private int connectionLocation = 0;
    /**
     * The latch count
     */
    private int latchCount;
    /**
     * The channel iterator array
     */
    private final nChannelIteratorWrapper[] channelIterators;

    /**
     * Indexed in step with the hidden store list: entry i tells whether connection i is connected
     * and supplies its remote URL for trace lines, so the list must hold at least
     * numberOfConnections entries.
     */
    private final List<ClientConnectionManager> myClientConnectionManagers;
    
    /**
     * Only stored and returned by this class; nothing here reads it.
     */
    private IteratorMetaData iteratorMetaData;

    /**
     * Replaced by each requestQueueEvents or requestIterateEvent call with a latch counting the
     * requests that call created, which is zero when none were created; null before the first such
     * call.
     */
    private CountDownLatch countDownLatch;
    
    /**
     * Sizes both slot arrays from the hidden store list, so a slot index means the same connection
     * in every array and in the connection-manager list.
     */
    SynchronousEventConsumerManager(StoreGroup storeGroup, nStoreManagerHelper storeManagerHelper, List<ClientConnectionManager> myClientConnectionManagers)
    {
        this.storeGroup = storeGroup;
        this.storeManagerHelper = storeManagerHelper;
        this.numberOfConnections = storeGroup.getHiddenStoreList().length;
        eventCallbackWrappers = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        channelIterators = new nChannelIteratorWrapper[numberOfConnections];
        this.myClientConnectionManagers = myClientConnectionManagers;
    }

    
    /**
     * This method returns the outstanding requests
     * @param events The event list
     * @return The count of events
     */
    public synchronized int receiveCacheReturnOutstandingRequests(List<nPublished> events)
    {
        int countOutstandingRequests = 0;
        for (int i = 0; i < numberOfConnections; i++)
        {
            if (eventCallbackWrappers[i] != null)
            {
                // A wrapper without an inbound event is a request still waiting for its reply; one
                // with an event is a reply not yet consumed.
                nEvent storeEvent = eventCallbackWrappers[i].getInboundEvent();
                if (storeEvent == null)
                {   
                    // no response to the request yet.
                    countOutstandingRequests++;
                }
                else
                {
                    // With a null list, replies are neither collected nor cleared, and the method
                    // only counts pending requests.
                    if (events != null)
                    {
                        events.addAll(extractNPublishedEvents(storeEvent, i));
                    }
                }
            }
        }
        // Example: with three connections where slot 0 is pending, slot 1 holds a pop reply and
        // slot 2 is empty, the result is 1 and slot 1's events are moved into the list.
        return countOutstandingRequests;
    }

    /**
     * This method extracts the events
     * @param storeEvent The store event
     * @param i The connection
     * @return The extracted events
     */
    private List<nPublished> extractNPublishedEvents(nEvent storeEvent, int i)
    {
        List<nPublished> events = new ArrayList<>();
        // Only pop and iterate replies are unpacked, and only they clear the slot; a reply of any
        // other kind yields an empty list and stays where it is.
        if (storeEvent.getId() == nEventFactory.QUEUE_POP)
        {
            nPopQueue storeResponse = (nPopQueue)storeEvent;
            // A pop reply carries either a single event or a batch, and the single event wins when
            // both are set; pop events are allocated with -1 as name id and the mapping flag set
            // to true.
            if (storeResponse.getEvent() != null)
            {
               events.add(storeResponse.getEvent());
               storeGroup.allocateEvent(storeResponse.getEvent(), i, -1L, true);
            }
            else
            {
                if (storeResponse.getEvents() != null)
                {
                    for (nPublished lEvent : storeResponse.getEvents())
                    {
                        events.add(lEvent);
                        storeGroup.allocateEvent(lEvent, i, -1L, true);
                    }
                }
            }
            eventCallbackWrappers[i] = null;
        }    
        else if (storeEvent.getId() == nEventFactory.CHANNEL_ITERATE)
        {
            nChannelIterate iterResponse = (nChannelIterate)storeEvent;
            // The slot's iterator processes the reply first, so its position advances before the
            // events are handed to the store group.
            nChannelIteratorWrapper channelIter = channelIterators[i];
            channelIter.processResponse(iterResponse);
            eventCallbackWrappers[i] = null;
            // For iterate replies the batch wins over the single event, the reverse of the pop
            // case, and allocation uses the reply's name id and the iterator's mapping flag.
            if (iterResponse.getEvents() != null)
            {
                for (nPublished lEvent : iterResponse.getEvents())
                {
                    events.add(lEvent);
                    storeGroup.allocateEvent(lEvent, i, iterResponse.getNameId(), channelIter.isStoreEventMappings());
                }
            }
            else if (iterResponse.getEvent() != null)
            {
                events.add(iterResponse.getEvent());    
                storeGroup.allocateEvent(iterResponse.getEvent(), i, iterResponse.getNameId(), channelIter.isStoreEventMappings());
            }
        }
        return events;
    }

    /**
     * Adds iterators to the channel iterator array
     * @param clientIterator The iterator
     * @param pos The position
     */
    public synchronized void setChannelIterator(nChannelIteratorWrapper clientIterator, int pos)
    {
        // Installing an iterator also drops any request pending in that slot, so the next
        // requestIterateEvent issues a fresh one for it.
        channelIterators[pos] = clientIterator;
        eventCallbackWrappers[pos] = null;
    }
    
    /**
     * True only when slot pos has no iterator and at least one other slot has an iterator whose
     * connection reports connected. Example: with three slots, iterators at 0 and 2, and pos 1,
     * the result is true if connection 0 or 2 is connected; if slot 1 already holds an iterator,
     * the result is false.
     */
    public synchronized boolean shouldAddIterator(int pos)
    {
        boolean shouldAdd = false;
        if(channelIterators[pos] == null)
        {
            for(int i=0; i<channelIterators.length; i++)
            {
                if(pos != i)
                {
                    if(channelIterators[i] == null)
                        continue;
                    if(myClientConnectionManagers.get(i).isConnected())
                        shouldAdd = true;
                }
                
            }
        }
        return shouldAdd;
    }
    
    public synchronized nSynchronousCallbackWrapper[] getEventCallbackWrappers()
    {
        // Returns the array itself rather than a copy, so callers see and can change the slots
        // this class works on.
        return eventCallbackWrappers;
    }
    
    /**
     * Clears the wrapper entry at the position
     * @param pos The position
     */
    public synchronized void clearWrapperEntry(int pos)
    {
        // An empty slot lets the next request call issue a new request for this connection.
        eventCallbackWrappers[pos] = null;
    }
    
    /**
     * Scans slots from the rotating start index and stops at the first slot whose reply carries at
     * least one event; slots that are empty or still waiting are skipped.
     */
    public synchronized boolean hasEventReady()
    {
        boolean hasEvent = false;
        for (int i = 0; i < numberOfConnections; i++)
        {
            int requestIndex = (i + connectionLocation) % numberOfConnections;
            nSynchronousConsumerEventCallbackWrapper callback = eventCallbackWrappers[requestIndex];
            if (callback != null && callback.getInboundEvent() != null)
            {
                // Both counters restart at zero for each slot, so the noEvents test below can only
                // pass when there is a single connection; then a reply without events, or of
                // another kind, also counts as ready.
                int notEnoughEvents = 0;
                int noEvents = 0;
                if (callback.getInboundEvent().getId() == nEventFactory.QUEUE_POP)
                {
                    nPopQueue eventResponse = (nPopQueue)callback.getInboundEvent();
                    // A pop reply counts as empty only when both the single event and the batch
                    // are null; a batch that is present but empty counts as having events here,
                    // unlike the iterate check below.
                    if (eventResponse.getEvents() == null && eventResponse.getEvent() == null)
                    {
                        noEvents++;
                    }
                    else
                        notEnoughEvents = 1;
                }
                else if (callback.getInboundEvent().getId() == nEventFactory.CHANNEL_ITERATE)
                {
                    nChannelIterate eventResponse = (nChannelIterate)callback.getInboundEvent();
                    if ((eventResponse.getEvents() != null && !eventResponse.getEvents().isEmpty()) || eventResponse.getEvent() != null)
                        notEnoughEvents = 1;
                    else
                        noEvents++;
                }
                else
                {
                    noEvents++;
                }
                if (notEnoughEvents != 0)
                {
                    // Leaves the index on this slot rather than past it, so the following
                    // getInboundEvent reads this reply first.
                    connectionLocation = requestIndex;
                    hasEvent = true;
                    break;
                }
                if (noEvents == numberOfConnections)
                {
                    hasEvent = true;
                    break;
                }
            }
        }
        return hasEvent;
    }

    /**
     * Returns the first reply with events in rotation order, allocating its events to the store
     * group and clearing its slot; empty replies met on the way are discarded. Example: with three
     * connections, start index 2, slot 2 holding an empty pop and slot 0 a pop with events, slot 2
     * is cleared, slot 0's reply is returned and the index becomes 1.
     */
    public synchronized nEvent getInboundEvent()
    {
        nEvent event = null;
        for (int i = 0; i < numberOfConnections; i++)
        {
            int requestIndex = (i + connectionLocation) % numberOfConnections;
            nSynchronousConsumerEventCallbackWrapper callback = eventCallbackWrappers[requestIndex];
            // Pending slots are left in place so their replies can still arrive.
            if (callback == null || callback.getInboundEvent() == null) continue;
            nEvent storeEvent = callback.getInboundEvent();
            if (storeEvent.getId() == nEventFactory.QUEUE_POP)
            {
                nPopQueue eventResponse = (nPopQueue)storeEvent;
                if (!eventResponse.hasEvents())
                {
                    // An empty reply is dropped so the slot can be requested again.
                    eventCallbackWrappers[requestIndex] = null;
                    continue;
                }
                else
                {
                    eventCallbackWrappers[requestIndex] = null;
                    if (eventResponse.getEvent() != null)
                    {
                        storeGroup.allocateEvent(eventResponse.getEvent(), requestIndex, -1L, true);
                    }
                    else if (eventResponse.getEvents() != null)
                    {
                        for (nPublished event1 : eventResponse.getEvents())
                        {
                            storeGroup.allocateEvent(event1, requestIndex, -1L, true);
                        }
                    }
                }
            }
            else if (storeEvent.getId() == nEventFactory.CHANNEL_ITERATE)
            {
                nChannelIterate eventResponse = (nChannelIterate)storeEvent;
                if (!eventResponse.hasEvents())
                {
                    eventCallbackWrappers[requestIndex] = null;
                    continue;
                }
                else
                {
                    nChannelIteratorWrapper ci = channelIterators[requestIndex];
                    ci.processResponse(eventResponse);
                    eventCallbackWrappers[requestIndex] = null;
                    if (eventResponse.getEvents() != null)
                    {
                        for (nPublished evt : eventResponse.getEvents())
                        {
                            storeGroup.allocateEvent(evt, requestIndex, ((nChannelIterate)storeEvent).getNameId(), ci.isStoreEventMappings());
                        }
                    }
                    else
                    {
                        storeGroup.allocateEvent(eventResponse.getEvent(), requestIndex, ((nChannelIterate)storeEvent).getNameId(), ci.isStoreEventMappings());
                    }
                }
            }
            
            // Moving past the slot makes the next scan start at the following connection, and the
            // modulo in each scan wraps a value equal to numberOfConnections back to 0. A reply of
            // a kind other than pop or iterate also reaches this point and is returned without
            // clearing its slot.
            connectionLocation = requestIndex + 1;
            return storeEvent;
        }
        // Null when no slot held a reply with events.
        return event;
    }

    /**
     * Requests queue events
     * @param popQueue The popQueue 
     * @param remove remove flag
     * @return The wrapper
     */
    public synchronized nSynchronousConsumerEventCallbackWrapper[] requestQueueEvents(nPopQueue popQueue, boolean remove)
    {
        // Holds only the wrappers this call creates, each at its connection index; slots where no
        // request was made stay null.
        nSynchronousConsumerEventCallbackWrapper[] outstanding = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        // Reset on every call so that the new latch counts only this call's requests.
        latchCount = 0;
        for (int i = 0; i < numberOfConnections; i++)
        {
            // A disconnected connection loses any pending or answered request and gets no new one.
            if (!myClientConnectionManagers.get(i).isConnected()) 
            {
                if (eventCallbackWrappers[i] != null)
                {
                    eventCallbackWrappers[i] = null;
                }
                continue;
            }
            
            // Are we able to request 
            boolean ableToPerformRequest = false;
            // A new pop is made only for a free slot or one holding an empty pop reply; a slot
            // still waiting, holding a pop with events, or holding a reply of another kind keeps
            // its wrapper.
            if (eventCallbackWrappers[i] == null)
            {
                ableToPerformRequest = true;
                
            }
            else if (eventCallbackWrappers[i].getInboundEvent() != null && eventCallbackWrappers[i].getInboundEvent().getId() == nEventFactory.QUEUE_POP)
            {
                nPopQueue eventResponse = (nPopQueue)eventCallbackWrappers[i].getInboundEvent();
                if (!eventResponse.hasEvents())
                {
                    ableToPerformRequest = true;        
                }
                else
                {  
                    // The unconsumed events stay in the slot for hasEventReady or getInboundEvent,
                    // and the trace line records that no request was sent.
                    nAbstractChannel as = storeGroup.getHiddenStoreList()[i];
                    if (as.getTraceLogger().isTraceEnabled())
                    {
                        String serverInfo = null;
                        // The URL lookup is guarded by a fresh connection check, and a
                        // not-connected exception leaves serverInfo null, so the trace line then
                        // leaves out the server.
                        if(myClientConnectionManagers.get(i).isConnected())
                        {
                            try
                            {
                                serverInfo = myClientConnectionManagers.get(i).getRemoteUrl();
                            }
                            catch(nSessionNotConnectedException e)
                            {
                                // should not happen
                            }
                        }
                        as.getTraceLogger().trace("HS> Pop queue request will not be sent to the server because nPopQueue event is already present in HS layer " + (serverInfo != null ? ("for server " + serverInfo) : "") + ". requestId = " + eventResponse.getRequestId() + " origRequestId=" + popQueue.getRequestId(), CLASS_NAME);
                    }
                }
            }

            if (ableToPerformRequest)
            {
                nAbstractChannel as = storeGroup.getHiddenStoreList()[i];
                // A null hidden store skips the slot without counting it toward the latch.
                if (as != null)
                {
                    // The request copies the selector, reader id, timeout, prefetch size and
                    // auto-ack setting from the caller's template, but targets this connection's
                    // own store id.
                    nPopQueue eventRequest = new nPopQueue(storeManagerHelper.getAttributes(as).getUniqueId(), nPopQueueCommand.POP, popQueue.getSelector(), popQueue.getReaderUniqueID());
                    eventRequest.setTimeout(popQueue.getTimeout());
                    eventRequest.setPrefetchSize(popQueue.getPrefetchSize());
                    eventRequest.setAutoAck(popQueue.isAutoAck());
                    nSynchronousConsumerEventCallbackWrapper wrapper = new nSynchronousConsumerEventCallbackWrapper(eventRequest, true, as);
                    if (as.getTraceLogger().isTraceEnabled())
                    {
                        String serverInfo = null;
                        if(myClientConnectionManagers.get(i).isConnected())
                        {
                            try
                            {
                                serverInfo = myClientConnectionManagers.get(i).getRemoteUrl();
                            }
                            catch(nSessionNotConnectedException e)
                            {
                                // should not happen
                            }
                        }
                        as.getTraceLogger().trace("HS> nPopQueue event created " + (serverInfo != null ? ("for server " + serverInfo) : "") + " requestId=" + eventRequest.getRequestId() + " origRequestId=" + popQueue.getRequestId(), CLASS_NAME);
                    }

                    // The wrapper goes into the shared slot, where later reads look for its reply,
                    // and into the returned array.
                    eventCallbackWrappers[i] = wrapper;
                    outstanding[i] = wrapper;
                    latchCount++;
                }
            }
        }
        // Example: with four connections where two slots are free, one connection is disconnected
        // and one slot holds an unconsumed pop, the latch starts at 2 and outstanding has two
        // non-null entries.
        countDownLatch = new CountDownLatch(latchCount);
        // When remove is false the latch is offered to the wrappers at once and may already be
        // released if some slot holds a reply with events; when it is true, no wrapper is given
        // the latch here.
        if(!remove)
        {
            setCountDownLatchOnOutstanding(countDownLatch);
        }
        return outstanding;
    }                        

    /**
     * Follows the same slot and latch rules as requestQueueEvents, but a request is made only
     * where the slot has an iterator, and a slot can be reused only when it is free or holds an
     * iterate reply without events.
     */
    public synchronized nSynchronousConsumerEventCallbackWrapper[] requestIterateEvent(nChannelIterate iterate, boolean remove)
    {
        nSynchronousConsumerEventCallbackWrapper[] outstanding = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        latchCount = 0;
        for (int i = 0; i < numberOfConnections; i++)
        {
            if (!myClientConnectionManagers.get(i).isConnected()) 
            {
                if (eventCallbackWrappers[i] != null)
                {
                    eventCallbackWrappers[i] = null;
                }
                continue;
            }
            boolean ableToPerformRequest = false;
            if (eventCallbackWrappers[i] == null)
            {
                ableToPerformRequest = true;
            }
            else
            {
                if (eventCallbackWrappers[i].getInboundEvent() != null && eventCallbackWrappers[i].getInboundEvent().getId() == nEventFactory.CHANNEL_ITERATE)
                {
                    nChannelIterate iterEvr = (nChannelIterate)eventCallbackWrappers[i].getInboundEvent();
                    if (!iterEvr.hasEvents())
                    {
                        ableToPerformRequest = true;
                    }
                }
            }
            if (ableToPerformRequest && channelIterators[i] != null)
            {
                // The iterator builds the request from its current position; a null result, as
                // when its session is disconnected, leaves the slot without a request and
                // uncounted.
                nChannelIterate cloneEvent = channelIterators[i].getNextWrapped(iterate.getTimeout(), iterate.getPrefetchSize());
                if (cloneEvent != null)
                {
                    nSynchronousConsumerEventCallbackWrapper wrapper = new nSynchronousConsumerEventCallbackWrapper(cloneEvent, false, storeGroup.getHiddenStoreList()[i]);
                    eventCallbackWrappers[i] = wrapper;
                    outstanding[i] = wrapper;
                    latchCount++;
                }
            }
        }
        countDownLatch = new CountDownLatch(latchCount);
        if(!remove)
        {
            setCountDownLatchOnOutstanding(countDownLatch);
        }
        return outstanding;
    }

    /**
     * This method returns the channel iterators
     * @return The channel iterators
     */
    public nChannelIteratorWrapper[] getChannelIterators()
    {
        // Returns the array itself, not a copy, and without taking the lock.
        return channelIterators;
    }
    
    public void setIteratorMetaData(IteratorMetaData iteratorMetaData)
    {
        this.iteratorMetaData = iteratorMetaData;
    }

    /**
     * @return the iteratorMetaData
     */
    public IteratorMetaData getIteratorMetaData()
    {
        return iteratorMetaData;
    }

    /**
     * Returns the latch from the latest request call, or null before any.
     */
    public synchronized CountDownLatch getCountDownLatch()
    {
        return countDownLatch;
    }
    
    /**
     * Offers the latch to every slot's wrapper, not only those just created. If a wrapper's check
     * returns true and its reply carries events, or is of a kind other than pop or iterate, the
     * latch is drained to zero so any thread waiting on it goes on at once; otherwise the latch
     * keeps its count.
     */
    private void setCountDownLatchOnOutstanding(CountDownLatch countDownLatch)
    {
        boolean allRequestsSynced = false;
        for (nSynchronousCallbackWrapper wrapper: eventCallbackWrappers)
        {
            if(wrapper != null && wrapper.checkEventAndSetCountDownLatch(countDownLatch))
            {
                nEvent event = wrapper.getInboundEvent();
                if(event.getId() == nEventFactory.CHANNEL_ITERATE)
                {
                    nChannelIterate channelIterate = (nChannelIterate)event;
                    if(channelIterate.hasEvents())
                    {
                        allRequestsSynced = true;
                    }
                }
                else if(event.getId() == nEventFactory.QUEUE_POP)
                {
                    nPopQueue popQueue = (nPopQueue)event;
                    if(popQueue.hasEvents())
                    {
                        allRequestsSynced = true;
                    }
                }
                else
                {
                    allRequestsSynced = true;
                }
            }
        }
        
        if(allRequestsSynced)
        {
            // countDown is repeated until zero because a CountDownLatch has no call that releases
            // it in one step.
            while(countDownLatch.getCount() > 0)
            {
                countDownLatch.countDown();
            }
        }
    }

}
