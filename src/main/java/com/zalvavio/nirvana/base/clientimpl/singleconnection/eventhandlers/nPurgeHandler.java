package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * nPurgeHandler handles instances of nPurge events
 *
 */
class nPurgeHandler extends ClientEventHandler<nPurge>{

    private final nStoreManagerImpl myStoreManager;

    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param myStoreManager
     */
    nPurgeHandler(ClientEventDispatcher evtDis, nStoreManagerImpl myStoreManager) {
        super(nEventFactory.PURGE,evtDis);
        this.myStoreManager = myStoreManager;
    }

    /**
     * Handle the event 
     * @param event the event
     */
    @Override
    protected void handleServerOriginatingEvent(nPurge event) {
        nChannelImpl l = myStoreManager.getBaseChannelListFromCache(event.getChannelAttributesId());
        // A purge for a channel that is not cached is dropped.
        if (l != null) {
            l.getChannelList().push(event);
        }
    }
}
