package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * nManagedNamedSubHandler handles nManageNamedSub response events,
 * starting the subscribers of the channel when the command is 0
 *
 */
class nManagedNamedSubHandler extends ClientEventHandler{
    
    private final nStoreManagerImpl myStoreManager;

    /**
     * Construct this event handler
     * @param evtDis 
     * @param storeManager 
     */
    public nManagedNamedSubHandler(ClientEventDispatcher evtDis,nStoreManagerImpl storeManager) {
        super(nEventFactory.MGR_NAMEDSUB,evtDis);
        myStoreManager=storeManager;
    }

    /**
     * Handle the event
     *
     * @param request
     * @param event  the event
     */
    @Override
    void handleClientResponseEvent(nEvent request, nEvent event) {
        nManageNamedSub mns = (nManageNamedSub) event;
        // Only command 0 starts subscribers; every other command is acknowledged without any
        // action here.
        if (mns.getCommand() == nManageNamedSub.sAdd) {
            nChannelImpl l = myStoreManager.getBaseChannelListFromCache(mns.getChannelAttributesId());
            // The channel may already be gone from the cache, and in that case nothing is started.
            if (l != null) {
                l.startSubscribers();
            }
        }
    }
}
