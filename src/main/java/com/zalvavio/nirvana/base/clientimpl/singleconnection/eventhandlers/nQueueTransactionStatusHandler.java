package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;

/**
 * nQueueTransactionStatusHandler handles the nQueueTransactionStatus event
 *
 */
class nQueueTransactionStatusHandler extends ClientEventHandler {

    private final nQueueReaderManager myQueueReaderManager;

    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param myQueueReaderManager
     */
    nQueueTransactionStatusHandler(ClientEventDispatcher evtDis,nQueueReaderManager myQueueReaderManager) {
        // Registered for event id 90; the status reply is handed as a whole to the queue reader
        // manager.
        super(nEventFactory.QUEUE_TRANSACTION,evtDis);
        this.myQueueReaderManager = myQueueReaderManager;
    }

    /**
     * Handle the event
     *
     * @param evt the event
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        // The cast assumes the dispatcher only routes nQueueTransactionStatus events to this
        // handler.
        myQueueReaderManager.handleStatusReply((nQueueTransactionStatus)evt);
    }
}
