/*
 * Reacts to server multicast announcements by registering or tearing down multicast receivers. An
 * add looks up the channel in the store cache and, when it is found, wraps it in a stream
 * transition manager whose in-sync callback targets the channel's list. The multicast manager then
 * receives the details. A delete removes the matching receiver and closes it, and any other
 * command is ignored.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastReceiver;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * nMulticastDetailsHandler handles server originated multicast details events
 *
 */
class nMulticastDetailsHandler extends ClientEventHandler{
    
    private final nStoreManagerImpl myStoreManager;
    private final nMulticastManager myMulticastManager;
    /**
     * Handed to the multicast manager on every add.
     */
    private final ClientConnectionManagerImpl myConnectionManager;

    /**
     * Construct this event handler
     * @param evtDis 
     * @param myStoreManager 
     * @param myMulticastManager
     * @param myConnectionManager 
     */
    nMulticastDetailsHandler(ClientEventDispatcher evtDis,nStoreManagerImpl myStoreManager,
            nMulticastManager myMulticastManager,ClientConnectionManagerImpl myConnectionManager) {
        super(nEventFactory.MULTICAST_CONNECTION_DETAILS,evtDis);
        this.myStoreManager = myStoreManager;
        this.myMulticastManager = myMulticastManager;
        this.myConnectionManager = myConnectionManager;
    }

    /**
     * Handle the event 
     * @param evt the event
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        nMulticastDetails msg = (nMulticastDetails)evt;
        if (msg.getCommand() == nMulticastDetails.sAdd) {
            // Stays null when the channel is not cached, and put still receives the details, with
            // a null transition manager.
            nMulticastStreamTransitionManager t = null;
            nChannelImpl cTmp = myStoreManager.getBaseChannelListFromCache(msg.getResourceId());
            if (cTmp != null) {
                t = new nMulticastStreamTransitionManager(
                        msg.getResourceId(),
                        cTmp.getBaseChannelAttributes().getName(),
                        new ChannelInSyncCallback(cTmp.getChannelList()));
            }
            myMulticastManager.put(msg,t,myConnectionManager);
        } else if (msg.getCommand() == nMulticastDetails.sDelete) {
            // remove returns null when no receiver matches the details, so close is called only on
            // a receiver that was registered.
            nMulticastReceiver mtmp = myMulticastManager.remove(msg);
            if (mtmp != null) {
                mtmp.close();
            }
        }
    }
}
