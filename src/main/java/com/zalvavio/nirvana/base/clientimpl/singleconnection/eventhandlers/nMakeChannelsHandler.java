/*
 * Handles the response to a batch add-channels request by storing each created resource locally.
 * Each result that is an nMakeChannel becomes a channel or a queue according to the mode in its
 * attributes. Other results, including nulls, are skipped, and an empty result array changes
 * nothing.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * nMakeChannelsHandler handles nMakeChannels events
 *
 */
class nMakeChannelsHandler extends ClientEventHandler {

    private final nStoreManagerImpl myStoreManager;

    /**
     * Construct this event handler
     *
     *  @param evtDis
     * @param storeManager
     */
    nMakeChannelsHandler(ClientEventDispatcher evtDis,nStoreManagerImpl storeManager) {
        super(nEventFactory.ADD_CHANNELS,evtDis);
        myStoreManager=storeManager;
    }

    @Override
    void handleClientResponseEvent(nEvent request, nEvent event) {
        nMakeChannels channels = (nMakeChannels)event;
        fExternalable[] result = channels.getResults();
        // Each entry is handled in its own try block, so a store failure on one entry is traced
        // and the remaining entries are still stored.
        for (int i = 0;i < result.length;i++) {
            if (result[i] instanceof nMakeChannel) {
                nChannelAttributes cattr = ((nMakeChannel)result[i]).getChannelAttributes();
                try {
                    // CHANNEL_MODE is taken from the client attributes class by its full name
                    // because the nChannelAttributes imported here is the base class.
                    if (cattr.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.CHANNEL_MODE) {
                        myStoreManager.createAndPutChannel(cattr);
                    } else {
                        myStoreManager.createAndPutQueue(cattr);
                    }
                } catch (nIllegalArgumentException e) {
                    Constants.logger.trace("Should not have received an exception processing server request",e);
                }
            }
        }
    }
}
