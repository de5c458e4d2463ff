/*
 * Handles the response to a user find request by storing the found resource locally. A
 * CHANNEL_MODE result becomes a channel and any other mode becomes a queue. Argument exceptions
 * from the store are traced and not rethrown.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * nUserFindHandler handles nUserFind events
 *
 */
class nUserFindHandler extends ClientEventHandler{

    private final nStoreManagerImpl myStoreManager;

    /**
     * Construct this event handler
     *
     * @param evtDis
     * @param storeManager
     */
    nUserFindHandler(ClientEventDispatcher evtDis, nStoreManagerImpl storeManager) {
        // Binds this handler to USER_FIND responses through the given dispatcher.
        super(nEventFactory.USER_FIND,evtDis);
        myStoreManager = storeManager;
    }

    /**
     * Handle the event 
     * @param request 
     * @param evt the event
     */
    @Override
    void handleClientResponseEvent(nEvent request,nEvent evt) {
        // The cast assumes the dispatcher routes only nUserFind responses here; any other type
        // would raise a ClassCastException.
        nUserFind f = (nUserFind) evt;
        try {
            if (f.getChannelAttributes().getChannelMode() == nChannelAttributes.CHANNEL_MODE) {
                myStoreManager.createAndPutChannel(f.getChannelAttributes());
            } else {
                myStoreManager.createAndPutQueue(f.getChannelAttributes());
            }
        } catch (nIllegalArgumentException e) {
            Constants.logger.trace("Should not have received an exception processing server request",e);
        }
    }
}
