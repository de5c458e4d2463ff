/*
 * Handles the server's response to an add-channel request by creating the described resource in
 * the local store. The mode in the returned attributes selects whether a channel or a queue is
 * created. Argument failures from the store are traced rather than rethrown, so the response path
 * does not fail on them.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * nMakeChannelHandler handles nMakeChannel events
 *
 */
class nMakeChannelHandler extends ClientEventHandler{
  
    private final nStoreManagerImpl myStoreManager;
  
    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param storeManager
     */
    nMakeChannelHandler(ClientEventDispatcher evtDis,nStoreManagerImpl storeManager) {
        // Binds this handler to ADD_CHANNEL responses through the given dispatcher.
        super(nEventFactory.ADD_CHANNEL,evtDis);
        myStoreManager=storeManager;
    }

    /**
     * Handle the event 
     * @param request 
     * @param evt the event
     */
    @Override
    void handleClientResponseEvent(nEvent request, nEvent evt) {
        nMakeChannel c = (nMakeChannel) evt;
        try {
            // Any mode other than CHANNEL_MODE, such as a queue mode, is stored as a queue.
            if (c.getChannelAttributes().getChannelMode() == nChannelAttributes.CHANNEL_MODE) {
                myStoreManager.createAndPutChannel(c.getChannelAttributes());
            } else {
                myStoreManager.createAndPutQueue(c.getChannelAttributes());
            }
        } catch (nIllegalArgumentException e) {
            Constants.logger.trace("Should not have received an exception processing server request", e);
        }
    }
}
