/*
 * Routes a transaction commit to the one hidden connection that owns the transaction. Outbound
 * decodes the connection index from the caller's transaction id. It rewrites the channel to that
 * connection's hidden store id and the id to that connection's transaction id, keeping the TTL and
 * publish time unchanged. Only that slot of a per-connection callback array is filled, and a
 * CountDownLatch of one goes with it. Inbound decodes the index again and returns that slot's
 * response.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.concurrent.CountDownLatch;

class nTXCommitHandler extends EventHandler
{

    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXCommitHandler(EventProcessor eventManager, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_COMMIT, eventManager);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXCommit tempEvent = (nTXCommit) event;
        // get the connection
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(tempEvent.getTXId());
        // get the storeIds
        long timeId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(tempEvent.getChannelAttributesId(), connection);
        // change the txid
        long transactionId = transactionalHandlerHelper.createTransactionalIdentifier(connection, tempEvent.getTXId());
        // make the multiplex event
        nTXCommit resultEvent = new nTXCommit(timeId, transactionId, tempEvent.getTTL(), tempEvent.getPublishTime());
        // wrap the event for the transaction's connection only
        nSynchronousCallbackWrapper wrapper[] = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        // Example with 2 connections and index 0: the array is [wrapper, null], so the commit goes
        // to connection 0 only.
        wrapper[connection] = new nSynchronousCallbackWrapper(resultEvent);
        // The public store is needed only for its trace logger.
        nAbstractChannel publicStore = transactionalHandlerHelper.lookUpPublicStore(tempEvent.getChannelAttributesId());
        if (publicStore.getTraceLogger().isTraceEnabled())
            publicStore.getTraceLogger().trace(
                    "HS> Committing transaction. transactionId=" + transactionId + ", HSTXId=" + tempEvent.getTXId() + ", ttl=" + tempEvent.getTTL() +
                            ", publishTime=" + tempEvent.getPublishTime() +
                            ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(connection)), TransactionalHandlerHelper.class.getSimpleName());
        // return the multiplex event
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), tempEvent, wrapper, new CountDownLatch(1));

    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXCommit originalEvent = (nTXCommit) wrapper.getOriginalEvent();
        // Decoding from the unchanged original transaction id gives the same slot that
        // processEventOutbound filled.
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(originalEvent.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connection]).getInboundEvent();
    }
}
