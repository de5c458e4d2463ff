package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GetChannelList event handling logic for multi connection stores 
 */
class nGetChannelListHandler extends EventHandler {

  /**
   * Shared store manager that receives the combined channels and queues built from the
   * per-connection replies.
   */
  private final nStoreManagerImpl storeManager;

  nGetChannelListHandler(EventProcessor aEventProcessor, nStoreManagerImpl aStoreManager) {
      super(nEventFactory.USER_GET_CHANNEL_LIST, aEventProcessor);
      this.storeManager=aStoreManager;
  }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent aEvent) {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(),(nGetChannelList)aEvent, eventProcessor);
    }
    

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    nEvent processEventInbound(OutgoingEventMultiplexWrapper aEventWrapper) {
        nSynchronousCallbackWrapper[] anEvents = (nSynchronousCallbackWrapper[])aEventWrapper.getOutgoingEventWrappers();
        nGetChannelList firstResponse= (nGetChannelList)anEvents[0].getInboundEvent();
        firstResponse.getChannelList();
        // Maps each store name to an array of its attributes, indexed by connection, so we can create a universal channel
        
        HashMap<String, nChannelAttributes[]> allChannelAttrs = new HashMap<String, nChannelAttributes[]>();
        // include every connection, starting with the first
        for(int x=0;x<anEvents.length;x++ ){
            // Index x is the connection's position, so the first-not-null scan picks the lowest
            // connection that reported the store.
            nGetChannelList aSubResponse = (nGetChannelList)anEvents[x].getInboundEvent();
            for (nChannelAttributes aAttrs : aSubResponse.getChannelList()){
                nChannelAttributes[] connectionsAttrs = allChannelAttrs.get(aAttrs.getName());
                if (connectionsAttrs==null){
                    // Sized to the number of responses so each slot lines up with a connection
                    // position when handed to the store manager.
                    connectionsAttrs= new nChannelAttributes[anEvents.length];
                    allChannelAttrs.put(aAttrs.getName(), connectionsAttrs);
                }
                connectionsAttrs[x] = aAttrs;
            }
        }

        ArrayList<nChannelAttributes> storeAttrs = new ArrayList<>();
        // The result follows the order of the original event's list; a name reported by no
        // connection is dropped.
        for (nChannelAttributes originalAttrs : ((nGetChannelList)aEventWrapper.getOriginalEvent()).getChannelList()){
            nChannelAttributes[] attributesPerConnection = allChannelAttrs.get(originalAttrs.getName());
            if (attributesPerConnection!=null){
                nChannelAttributes firstNotNull= null;
                for (nChannelAttributes aAttrs : attributesPerConnection) {
                    if (aAttrs!=null) {
                        firstNotNull =  aAttrs;
                        break;
                    }
                }
                if (firstNotNull!=null){
                    nChannelAttributes copy = new nChannelAttributes(firstNotNull);
                    // The copy gets its own id so the combined store is kept apart from the
                    // per-connection attributes it was built from.
                    copy.regenerateUniqueId();
                    try {
                        // 101 is the queue channel mode
                        if (copy.getChannelMode()==com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE) {
                            storeManager.createAndPutQueue(copy, attributesPerConnection);
                        } else {
                            storeManager.createAndPutChannel(copy, attributesPerConnection);
                        }
                        storeAttrs.add(copy);
                    }catch (UnsupportedOperationException e){
                        // unable to create store, leave it out of the list
                    }
                }
            }
        }
        nGetChannelList originalEvt = (nGetChannelList)aEventWrapper.getOriginalEvent();
        // The original event is reused as the reply, with its list replaced by the combined
        // copies.
        originalEvt.setChannelList(storeAttrs);
        return originalEvt;
    }
}
