/*
 * Combines a last-event-id request sent over several connections into one answer. The outbound
 * step wraps the request with the current thread and the event processor. The inbound step walks
 * each connection's reply and sums the event counts of the last-eid responses. It stops at the
 * first security or channel-not-found reply, reports it to the store manager's exception listener
 * and returns that reply. Otherwise it writes the total into the original request, sets its EID
 * from the combined store's current event identifier plus that total, and returns it.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * Handler for the eid request event 
 * In Hammerstreams functionality, we need to aggregate the number of events 
 * per event store we have in all our connections 
 */
class nGetLastEIDHandler extends EventHandler {

    /**
     * Supplies both the exception listener for failed replies and the combined store whose current
     * event identifier is the base of the EID.
     */
    private final nStoreManagerImpl storeManager;

    nGetLastEIDHandler(EventProcessor aEventProcessor, nStoreManagerImpl aStoreManager) {
        super(nEventFactory.GET_LAST_EID,aEventProcessor);
        this.storeManager=aStoreManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent aEvent) {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(),(nGetLastEID)aEvent, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper aOutgoingEventWarpper) {
        // Running sum over all connections; for example, replies of 4, 0 and 6 give 10.
        int totalNumOfEventsMissing =0;
        for (nEvent aEvent2 : aOutgoingEventWarpper.getOutgoingEventWrappers()) {

            nEvent aEvent = aEvent2;
            // A null slot adds nothing to the total and is not reported as an error.
            if (aEvent!=null){
                
                aEvent = ((nSynchronousCallbackWrapper)aEvent).getInboundEvent();
                // 3: get last eid response, 40: security event, 114: channel not found
                if (aEvent.getId()==nEventFactory.GET_LAST_EID) {
                    // Replies with any other id fall through and add nothing.
                    totalNumOfEventsMissing+=((nGetLastEID)aEvent).getEventCount();
                }else if (aEvent.getId()==nEventFactory.SECURITY_EXCEPTION){
                    nSecurity aSecurityException=(nSecurity) aEvent;
                    storeManager.getExceptionListener().processException(new nSecurityException(aSecurityException.getMessage()));
                    // Returning here ends the loop, so counts from later connections are dropped
                    // and the original request is left unchanged.
                    return aSecurityException;
                }else if (aEvent.getId()==nEventFactory.CHANNEL_NOT_FOUND_EXCEPTION_EVENT){
                    nChannelNotFoundExceptionEvent aException = (nChannelNotFoundExceptionEvent)aEvent;
                    storeManager.getExceptionListener().processException(new nChannelNotFoundException(aException.getMessage()));
                    return aException;
                }
            }
            
            
            
        }
        nGetLastEID originalEvent = (nGetLastEID) aOutgoingEventWarpper.getOriginalEvent();
        originalEvent.setEventCount(totalNumOfEventsMissing);

        // For example, a current identifier of 100 and a total of 10 give an EID of 110.
        originalEvent.setEID(storeManager.getStoreList(originalEvent.getChannelAttributesId())
                .getCurrentEventIdentifier() + totalNumOfEventsMissing);

        return originalEvent;
    }

  
}
