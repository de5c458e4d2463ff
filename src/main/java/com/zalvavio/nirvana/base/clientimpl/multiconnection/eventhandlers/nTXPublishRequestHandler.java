/*
 * Sends a transaction's published events to the hidden connection that owns the transaction,
 * without a commit. Outbound decodes the connection index from the caller's transaction id and
 * finds that connection's hidden store id. It retargets each published event to that store and
 * places the new request in that connection's slot of a plain event array. Unlike the other
 * transactional handlers, it builds no callback wrapper or latch. Inbound returns null.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.Iterator;

class nTXPublishRequestHandler extends EventHandler
{

    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXPublishRequestHandler(EventProcessor eventManager, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_PUBLISH_REQUEST, eventManager);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXPublishRequest tempEvent = (nTXPublishRequest) event;

        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(tempEvent.getTXId());

        long timeId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(tempEvent.getChannelAttributesId(), connection);

        long transactionId = transactionalHandlerHelper.createTransactionalIdentifier(connection, tempEvent.getTXId());

        // point every event at the hidden store of the transaction's connection
        Vector nevents = tempEvent.getEvents();
        Iterator itr = nevents.iterator();
        while (itr.hasNext())
        {
            // Each element is cast to nPublished, so any other element type throws a
            // ClassCastException.
            nPublished nPublished = (nPublished) itr.next();
            nPublished.setChannelAttributesId(timeId);
        }
        nTXPublishRequest resultEvent = new nTXPublishRequest(timeId, transactionId, nevents, tempEvent.getTTL());

        // A plain nEvent array, not nSynchronousCallbackWrapper, so no inbound response is held
        // per connection.
        nEvent wrapper[] = new nEvent[eventProcessor.getCountOfConnections()];

        // Example with 3 connections and index 0: the array is [request, null, null].
        wrapper[connection] = resultEvent;
        nAbstractChannel publicStore = transactionalHandlerHelper.lookUpPublicStore(tempEvent.getChannelAttributesId());
        if (publicStore.getTraceLogger().isTraceEnabled())
            publicStore.getTraceLogger().trace(
                    "HS> Writing transaction publish request. transactionId=" + transactionId + ", HSTXId=" + tempEvent.getTXId() + ", ttl=" + tempEvent.getTTL() +
                            ClientEventTraceLoggerContext.addPubEventsInfo(nevents) + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(connection)),
                    nTXPublishRequestHandler.class.getSimpleName());

        // Built without a CountDownLatch, unlike the commit and abort handlers.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), tempEvent, wrapper);

    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        // No response event is read back, so callers of this handler receive null.
        return null;
    }
}
