package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * nRemoveSubHandler handles the removal of a nRemoveSub event
 *
 */
class nRemoveSubHandler extends ClientEventHandler{
    
    private final nStoreManagerImpl myStoreManager;

    /**
     * Construct this event handler
     *
     * @param evtDis
     * @param myStoreManager
     */
    nRemoveSubHandler(ClientEventDispatcher evtDis,nStoreManagerImpl myStoreManager) {
        super(nEventFactory.USER_UNSUBSCRIBE,evtDis);
        this.myStoreManager = myStoreManager;
    }

    /**
     * Both the server-sent and the response path clear the last-used cache, so a removed
     * subscription cannot be served from a stale entry.
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        //Required to clear cache
        myStoreManager.clearLastUsedCache();
    }

    @Override
    void handleClientResponseEvent(nEvent request,nEvent event) {
        //Required to clear cache
        myStoreManager.clearLastUsedCache();
    }
}
