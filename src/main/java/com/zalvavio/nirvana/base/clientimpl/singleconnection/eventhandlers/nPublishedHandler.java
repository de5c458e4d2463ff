/*
 * Delivers published events from the server to the local channel they belong to, which is found
 * through the store. If a multicast transition manager exists for that channel, an event is
 * admitted only when the manager's process accepts it. Once the manager reports in-sync, its
 * buffered events are drained into the channel list in order. A published event with no matching
 * channel that carries timeouts is reinterpreted as a timeout update.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * nPublishedHandler handles received nPublished events
 *
 */
class nPublishedHandler extends ClientEventHandler {

    private final nStoreManagerImpl myStoreManager;
    private final nMulticastManager myMulticastManager;

    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param myStoreManager
     * @param myMulticastManager
     */
    nPublishedHandler(ClientEventDispatcher evtDis, nStoreManagerImpl myStoreManager,nMulticastManager myMulticastManager) {
        super(nEventFactory.PUBLISHED,evtDis);
        this.myStoreManager = myStoreManager;
        this.myMulticastManager = myMulticastManager;
    }

    /**
     * Handle the event
     *
     * @param evt the event
     */
    @Override
    public void handleServerOriginatingEvent(nEvent evt) {

        nPublished pubMsg = (nPublished)evt;

        nChannelImpl channel = myStoreManager.findAndUpdateListener(pubMsg.getChannelAttributesId());

        if (channel != null) {
            nMulticastStreamTransitionManager t = myMulticastManager.getTransitionManager(pubMsg.getChannelAttributesId());
            if(t != null){
                // Locking on the transition manager keeps process, the push and the drain as one
                // step, so two published events for the same channel handled here cannot
                // interleave their pushes.
                synchronized(t){
                    if(t.process(pubMsg)){
                        try{
                            channel.getChannelList().push(pubMsg);
                        }catch(Exception e){
                            Constants.logger.log(e);
                        }

                        if(t.inSync()){
                            // The loop ends only when getNext has shrunk the manager's size to
                            // zero. A failing push is logged and the loop moves on to the next
                            // buffered event.
                            while(t.size()!=0){
                                try{
                                    channel.getChannelList().push(t.getNext());
                                }catch(Exception e){
                                    Constants.logger.log(e);
                                }
                            }
                        }
                    }
                }
            }else{
                // Without a transition manager, events go straight to the channel list, and push
                // exceptions propagate to the caller.
                channel.getChannelList().push(pubMsg);
            }
        } else if (pubMsg.isTimeOuts()){
            //Received a timeout update as a published event, so transform the event and send back to timeoutupdate handler for processing
            nTimeOutUpdate update = new nTimeOutUpdate();
            update.setId(nEventFactory.TIMEOUT_VALUES);
            update.fromBytes(pubMsg.getData());
            getEventDispatcher().handleServerOriginatingEvent(update);
        }
    }
}
