/*
 * Sends a transaction's published events and its commit in one request to the hidden connection
 * that owns the transaction. Outbound decodes the connection index from the caller's transaction
 * id and finds that connection's hidden store id. It retargets each published event to that store,
 * then builds a new combined event with the connection's transaction id, TTL and publish time.
 * That event fills one slot of a per-connection callback array with a CountDownLatch of one.
 * Inbound returns that slot's response and logs a warning when it is a channel-not-found event.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

class nTXPublishCommitHandler extends EventHandler
{
    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXPublishCommitHandler(EventProcessor eventManager, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_PUBLISH_COMMIT, eventManager);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXPublishCommit tempEvent = (nTXPublishCommit) event;

        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(tempEvent.getTXId());

        long timeId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(tempEvent.getChannelAttributesId(), connection);

        long transactionId = transactionalHandlerHelper.createTransactionalIdentifier(connection, tempEvent.getTXId());

        // point every event at the hidden store of the transaction's connection
        Vector nevents = tempEvent.getEvents();
        Iterator itr = nevents.iterator();
        while (itr.hasNext())
        {
            // Each element is cast to nPublished, so the vector must hold only nPublished
            // instances or a ClassCastException is thrown.
            nPublished nPublished = (nPublished) itr.next();
            nPublished.setChannelAttributesId(timeId);
        }

        // The same vector whose events were just retargeted is passed in, so the request carries
        // hidden store ids both at the top level and per event.
        nTXPublishCommit resultEvent = new nTXPublishCommit(timeId, nevents, transactionId, tempEvent.getTTL(), tempEvent.getPublishTime());

        nSynchronousCallbackWrapper wrapper[] = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        // Example with 2 connections and index 1: the array is [null, wrapper], so only connection
        // 1 receives the request.
        wrapper[connection] = new nSynchronousCallbackWrapper(resultEvent);
        // Looked up by the public channel id only to get its trace logger.
        nAbstractChannel publicStore = transactionalHandlerHelper.lookUpPublicStore(tempEvent.getChannelAttributesId());
        if (publicStore.getTraceLogger().isTraceEnabled())
            publicStore.getTraceLogger().trace(
                    "HS> Writing transaction publish & commit request. transactionId=" + transactionId + ", HSTXId=" + tempEvent.getTXId() + ", ttl=" + tempEvent.getTTL() +
                            ", publishTime=" + tempEvent.getPublishTime() + ClientEventTraceLoggerContext.addPubEventsInfo(nevents)
                            + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(connection)),
                    nTXPublishCommitHandler.class.getSimpleName());


        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), tempEvent, wrapper, new CountDownLatch(1));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        final nTXPublishCommit originalEvent = (nTXPublishCommit) wrapper.getOriginalEvent();
        // The original transaction id is unchanged, so this decodes to the slot filled outbound.
        final int connection = transactionalHandlerHelper.extractConnectionFromTransaction(originalEvent.getTXId());
        nEvent nEvent = ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connection]).getInboundEvent();
        // A channel-not-found response is only logged with the session info; it is still returned
        // unchanged to the caller.
        if (nEvent instanceof nChannelNotFoundExceptionEvent)
            HSLogger.println(fLogLevel.WARN, "nChannelNotFoundException received when committing transaction on " + eventProcessor.getClientConnectionsHidden().get(connection).getSessionInfo());
        return nEvent;
    }
}
