/*
 * Splits a queue peek across all hidden connections and merges their replies into one window.
 * Outbound, it builds one peek per connection that starts at the last index recorded for that
 * reader and connection, plus a latch sized to the connection count. Inbound, it gathers each
 * connection's window of published events and raises that connection's stored index. It also takes
 * the largest window size and ORs the hasMore flags. If every connection failed, the collected
 * exceptions are merged instead of a window being returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class nPeekQueueHandler extends EventHandler
{
    /**
     * Supplies the store group, whose reader index map persists peek positions between calls, and
     * the exception listener.
     */
    private final nStoreManagerImpl storeManager;

    nPeekQueueHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.QUEUE_PEEK, eventProcessor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {

        // One synchronous callback wrapper per connection, at the same index as that connection's
        // hidden store.
        nSynchronousCallbackWrapper[] outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        nPeekQueue peekEvent = (nPeekQueue) event;
        for (int index = 0; index < eventProcessor.getCountOfConnections(); index++)
        {
            int currentIndex;
            try
            {
                // Looks up reader id, then the channel attributes id, then this connection's
                // position in the per-connection array.
                currentIndex = storeManager.getStoreList(peekEvent.getChannelAttributesId()).getReaderIndexesMap()
                        .get(peekEvent.getReaderID()).get(peekEvent.getChannelAttributesId())[index];
            }
            catch (NullPointerException npe)
            {
                // If the reader or its inner map has not been recorded yet, the lookup throws
                // NullPointerException and the peek starts at index 0.
                currentIndex = 0;
            }
            // Each per-connection peek carries that connection's hidden store attributes and its
            // own start index, plus the request's window size, hasMore, selector and reader id.
            nPeekQueue ev = new nPeekQueue(
                    storeManager.getStoreManagerHelper().getAttributes(
                            storeManager.getStoreList(peekEvent.getChannelAttributesId()).getHiddenStoreList()[index]), currentIndex,
                    peekEvent.getWindowSize(), peekEvent.hasMore(), peekEvent.getSelector(), peekEvent.getReaderID());
            outgoingEventWrappers[index] = new nSynchronousCallbackWrapper(ev);
        }
        // The latch count equals the number of connections, one for each per-connection peek.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nPeekQueue) event, outgoingEventWrappers, new CountDownLatch(eventProcessor.getCountOfConnections()));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nPeekQueue originalEvent = (nPeekQueue) wrapper.getOriginalEvent();
        List<nPublished> tmpEvents = new ArrayList<nPublished>();
        // Stays -1 when no connection returned any window events.
        int newWindowSize = -1;
        boolean hasMore = false;

        StoreGroup storeGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
        nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
        int nullCount = 0;
        for (int i = 0; i < wrapper.getOutgoingEventWrappers().length; i++)
        {
            nEvent event = ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[i]).getInboundEvent();
            if (event != null)
            {
                // Only a QUEUE_PEEK reply is merged; any other reply counts as a failure for this
                // connection.
                if (event.getId() == nEventFactory.QUEUE_PEEK)
                {
                    nPeekQueue tmpEvent = (nPeekQueue) event;
                    // On the first reply for a reader, an index array is created under the public
                    // store's unique id.
                    if (storeGroup.getReaderIndexesMap().get(originalEvent.getReaderID()) == null)
                    {
                        Map<Long, int[]> tmpMap = new HashMap<Long, int[]>();
                        tmpMap.put(storeGroup.getPublicStore().getStoreAttributes().getUniqueId(), new int[eventProcessor.getCountOfConnections()]);
                        storeGroup.getReaderIndexesMap().put(originalEvent.getReaderID(), tmpMap);
                    }
                    int[] tmpIndexes = storeGroup.getReaderIndexesMap().get(originalEvent.getReaderID()).get(storeGroup.getPublicStore()
                            .getStoreAttributes().getUniqueId());
                    if (tmpEvent.getWindow() != null)
                    {
                        for (nPublished ev : tmpEvent.getWindow())
                        {
                            // Each event is passed through the store group's allocateEvent before
                            // it joins the merged list.
                            storeGroup.allocateEvent(ev, 0, -1, false);
                            tmpEvents.add(ev);
                            // Keeps the highest index seen for this connection: a stored 4 with a
                            // reply index of 9 becomes 9, while a reply index of 3 leaves 4.
                            // Because this runs inside the window loop, an empty or null window
                            // changes neither the index, the window size nor hasMore.
                            if (tmpIndexes[i] < tmpEvent.getIndex())
                                tmpIndexes[i] = tmpEvent.getIndex();

                            if (newWindowSize < tmpEvent.getWindowSize())
                                newWindowSize = tmpEvent.getWindowSize();

                            if (tmpEvent.hasMore())
                            {
                                hasMore = true;
                            }
                        }
                    }
                    // Replaces the reader's map with a new one holding only the public store's
                    // entry, which drops any other keys for this reader.
                    Map<Long, int[]> tmpMap = new HashMap<Long, int[]>();
                    tmpMap.put(storeGroup.getPublicStore().getStoreAttributes().getUniqueId(), tmpIndexes);
                    storeGroup.getReaderIndexesMap().put(originalEvent.getReaderID(), tmpMap);
                }
                else
                {
                    // Security and channel-not-found replies keep their server message; any other
                    // reply id becomes a generic illegal-state exception naming the public store.
                    nullCount++;
                    if (event.getId() == nEventFactory.SECURITY_EXCEPTION)
                    {
                        final nSecurity tmpEvent = (nSecurity) event;
                        exceptions[i] = new nSecurityException(tmpEvent.getMessage());
                    }
                    else if (event.getId() == nEventFactory.CHANNEL_NOT_FOUND_EXCEPTION_EVENT)
                    {
                        nChannelNotFoundExceptionEvent tmpEvent = (nChannelNotFoundExceptionEvent) event;
                        exceptions[i] = new nChannelNotFoundException(tmpEvent.getMessage());
                    }
                    else
                    {
                        exceptions[i] = new nIllegalStateException("Could not peek queue: " + storeGroup.getPublicStore().getStoreAttributes().getName());
                    }

                }

            }
            else
            {
                // No inbound event for this connection is treated as a disconnected session.
                nullCount++;
                exceptions[i] = new nSessionNotConnectedException("The session is not currently connected to the server "
                        + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
            }
        }

        // Not-connected failures are kept out of the listener, but they are still passed to
        // handleExceptions.
        if (nullCount == eventProcessor.getCountOfConnections())
        {
            for (nBaseClientException e : exceptions)
            {
                if (e != null && !(e instanceof nSessionNotConnectedException))
                    storeManager.getExceptionListener().processException(e);
            }
            return handleExceptions(exceptions);
        }
        else
        {
            // Events appear in connection order, each connection's window in the order it arrived.
            originalEvent.setWindow(tmpEvents.toArray(new nPublished[tmpEvents.size()]));
            originalEvent.setHasMore(hasMore);
            originalEvent.setWindowSize(newWindowSize);
        }

        return originalEvent;
    }

}
