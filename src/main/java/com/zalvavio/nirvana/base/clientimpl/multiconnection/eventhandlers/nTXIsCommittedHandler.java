/*
 * Asks the owning hidden connection whether a transaction is committed. Outbound decodes the
 * connection index from the caller's transaction id and builds an event with only that
 * connection's transaction id. It fills one slot of a per-connection callback array, with a
 * CountDownLatch of one. Inbound returns that slot's response.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;

import java.util.concurrent.CountDownLatch;

class nTXIsCommittedHandler extends EventHandler
{

    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXIsCommittedHandler(EventProcessor eventManager, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_ISCOMMITTED, eventManager);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXIsCommitted tempEvent = (nTXIsCommitted) event;
        // get the connection
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(tempEvent.getTXId());
        // change the txid
        long transactionId = transactionalHandlerHelper.createTransactionalIdentifier(connection, tempEvent.getTXId());
        // make the multiplex event
        nTXIsCommitted resultEvent = new nTXIsCommitted(transactionId);
        // wrap the event for the transaction's connection only
        nSynchronousCallbackWrapper wrapper[] = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        // Example with 3 connections and index 2: the array is [null, null, wrapper].
        wrapper[connection] = new nSynchronousCallbackWrapper(resultEvent);
        // return the multiplex event
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), tempEvent, wrapper, new CountDownLatch(1));

    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXIsCommitted originalEvent = (nTXIsCommitted) wrapper.getOriginalEvent();
        // Same decoding as outbound, so it selects the slot that was filled.
        int connection = transactionalHandlerHelper.extractConnectionFromTransaction(originalEvent.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connection]).getInboundEvent();
    }
}
