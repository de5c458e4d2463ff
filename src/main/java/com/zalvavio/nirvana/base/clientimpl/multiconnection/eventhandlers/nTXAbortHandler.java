/*
 * Routes a transaction abort to the one hidden connection that owns the transaction. Outbound
 * decodes the connection index from the caller's transaction id. It maps the channel to that
 * connection's hidden store id and the id to that connection's transaction id, then fills only
 * that slot of a per-connection wrapper array. A CountDownLatch of one goes with it. Inbound
 * decodes the same index and returns the response held in that slot.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.concurrent.CountDownLatch;

class nTXAbortHandler extends EventHandler
{

    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXAbortHandler(EventProcessor eventManager, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_ABORT, eventManager);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXAbort tempEvent = (nTXAbort) event;
        // get the connection
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(tempEvent.getTXId());
        // get the storeIds
        long timeId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(tempEvent.getChannelAttributesId(), connection);
        // change the txid
        long transactionId = transactionalHandlerHelper.createTransactionalIdentifier(connection, tempEvent.getTXId());
        // make the multiplex event
        nTXAbort resultEvent = new nTXAbort(timeId, transactionId, tempEvent.getTTL());
        // wrap the event for the transaction's connection only
        nSynchronousCallbackWrapper wrapper[] = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        // Example with 3 connections and index 1: the array is [null, wrapper, null], so only
        // connection 1 is sent the abort.
        wrapper[connection] = new nSynchronousCallbackWrapper(resultEvent);
        // The public store is used only for its trace logger.
        nAbstractChannel publicStore = transactionalHandlerHelper.lookUpPublicStore(tempEvent.getChannelAttributesId());
        if (publicStore.getTraceLogger().isTraceEnabled())
            publicStore.getTraceLogger().trace(
                    "HS> Aborting transaction. transactionId=" + transactionId + ", HSTXId=" + tempEvent.getTXId() + ", ttl=" + tempEvent.getTTL() +
                            ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(connection)), nTXAbortHandler.class.getSimpleName());
        // return the multiplex event
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), tempEvent, wrapper, new CountDownLatch(1));

    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXAbort originalEvent = (nTXAbort) wrapper.getOriginalEvent();
        // The original event still carries the caller's transaction id, so decoding it again
        // yields the same index used outbound.
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(originalEvent.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connection]).getInboundEvent();
    }
}
