/*
 * Sends one store-deletion request to every hidden connection and removes the store locally unless
 * every connection failed. processEventInbound turns a missing answer into a not-connected
 * exception. It turns an answer of another type into a connection exception for that connection.
 * Only when all connections failed are these combined into the returned error; otherwise the
 * original request is the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

class nDeleteChannelHandler extends EventHandler {

    private final nStoreManagerImpl storeManager;

    nDeleteChannelHandler(EventProcessor eventProcessor,
                                 nStoreManagerImpl storeManager) {
        super(nEventFactory.DEL_CHANNEL, eventProcessor);
        this.storeManager = storeManager;
    }



    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
        HSLogger.println(fLogLevel.TRACE, "Sending store: "+((nDeleteChannel)event).getChannelAttributes().getName()+" deletion event to: " + eventProcessor.getHiddenConnectionsIDs());
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannel)event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper) {
        nDeleteChannel evt = (nDeleteChannel) outgoingEventMultiplexWrapper.getOriginalEvent();
        int failCount = 0;
        // One slot per connection, left null where the connection answered with a delete-channel
        // event.
        nBaseClientException[] baseClientExceptions = new nBaseClientException[outgoingEventMultiplexWrapper.getOutgoingEventWrappers().length];

        for (int i = 0; i < outgoingEventMultiplexWrapper
                .getOutgoingEventWrappers().length; i++) {
            // A null wrapper and a null inbound event both mean the connection gave no answer, and
            // either counts as a failure.
            nEvent event = (outgoingEventMultiplexWrapper
                    .getOutgoingEventWrappers()[i] == null) ? null
                    : ((nSynchronousCallbackWrapper) outgoingEventMultiplexWrapper
                    .getOutgoingEventWrappers()[i]).getInboundEvent();
            if(event == null) {
                ++failCount;
                String message = "The session is not currently connected to the server " + this.eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
                baseClientExceptions[i] = new nSessionNotConnectedException(message);
                continue;
            }
            // The double negation means this continues when the answer is a DEL_CHANNEL event,
            // which is a success.
            if(!(event.getId() != nEventFactory.DEL_CHANNEL)) continue;
            String message = "During deleting store : %s an issue was raised against : %s connection will be excluded from further processing with this store. Reason : ";
            String storeName = evt.getChannelAttributes().getName();
            String sessionInfo = this.eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
            ++failCount;
            baseClientExceptions[i] = getBaseConnectionException(event, storeName, message, sessionInfo);
        }
        // Partial failure is accepted. With three connections and one failing, failCount is 1 and
        // the store is still removed; only 3 out of 3 failures return the exception.
        if (failCount == eventProcessor
                .getCountOfConnections()) {
            return handleExceptions(baseClientExceptions);
        }

        // The store is removed only while the manager still holds one with this unique id.
        if(storeManager.get(evt.getChannelAttributes().getUniqueId()) != null) {
            storeManager.remove(evt.getChannelAttributes());
            HSLogger.println(fLogLevel.TRACE, "Removing store: "+evt.getChannelAttributes().getName()+" on connection: " + eventProcessor.getHiddenConnectionsIDs());
        }
        // The original request is returned as the reply.
        return evt;
    }
}
