/*
 * Deletes a batch of stores across every hidden connection. Outbound forwards the request and
 * builds the store names only when trace logging is on. Inbound records, for each requested store
 * k and connection i, either the attributes that connection deleted or its error, in matrices
 * indexed [k][i]. Whole-connection failures go to a separate per-connection array. If every
 * connection failed, the exception listener is told and a combined exception is returned.
 * Otherwise the response starts as a copy of the request entries, and stores deleted somewhere are
 * removed from the local store manager. Each store that no connection deleted gets an exception
 * entry instead.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

class nDeleteChannelsHandler extends EventHandler {

    private final nStoreManagerImpl storeManager;
    /**
     * Used to reach the base channel attributes of a locally held store before removing it.
     */
    private final nStoreManagerHelper storeManagerHelper;

    nDeleteChannelsHandler(EventProcessor eventProcessor,
                           nStoreManagerImpl storeManager) {
        super(nEventFactory.DEL_CHANNELS, eventProcessor);
        this.storeManager = storeManager;
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
        nDeleteChannels evt = (nDeleteChannels) event;
        // The names are built only when trace logging is on.
        if(HSLogger.canLog(fLogLevel.TRACE)) {
            StringBuilder storeNameBuilder = getStoreNameBuilder(evt);
            HSLogger.println(fLogLevel.TRACE, "Sending delete channels: "+storeNameBuilder.toString()+" event to: " + eventProcessor.getHiddenConnectionsIDs());
        }
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannels)event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper) {

        // The cast requires each wrapper slot to be an nSynchronousCallbackWrapper.
        nSynchronousCallbackWrapper[] outgoingEventWrappers = (nSynchronousCallbackWrapper[]) outgoingEventMultiplexWrapper.getOutgoingEventWrappers();
        int failCount = 0;
        nChannelAttributes[][] storesDeletedByAllConnections = null;
        nBaseClientException[][] baseClientExceptions = null;
        // Holds whole-connection failures (no answer or a wrong reply type), separate from the
        // per-store failures below.
        nBaseClientException[] baseClientExceptionsFull = new nBaseClientException[outgoingEventMultiplexWrapper.getOutgoingEventWrappers().length];
        for (int i = 0; i < outgoingEventMultiplexWrapper
                .getOutgoingEventWrappers().length; i++) {
            if(outgoingEventWrappers[i] != null) {
                nEvent event = outgoingEventWrappers[i].getInboundEvent();
                // A reply of another type fails the whole batch for this connection: it is counted
                // in failCount and its per-store slots stay unset.
                if(event.getId() != nEventFactory.DEL_CHANNELS) {
                    HSLogger.println(fLogLevel.WARN, "We should have a del channel event, but was: "+event.getClass().getName());
                    ++failCount;
                    String storeName = getStoreNameBuilder((nDeleteChannels) outgoingEventMultiplexWrapper.getOriginalEvent()).toString();
                    String message = "During deleting stores : %s an issue was raised against : %s connection will be excluded from further processing with this store. Reason :";
                    String sessionInfo = this.eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
                    baseClientExceptionsFull[i] = getBaseConnectionException(event, storeName, message, sessionInfo);
                    continue;
                }
                fExternalable[] responseMembers = ((nDeleteChannels)event).getResults();
                // Both matrices are sized from the first successful reply: its result count gives
                // the rows and the connection count gives the columns. For example, 2 stores over
                // 3 connections give 2x3.
                if(storesDeletedByAllConnections == null) {
                    storesDeletedByAllConnections = new nChannelAttributes[responseMembers.length][];
                    for(int k = 0; k < storesDeletedByAllConnections.length; ++k) {
                        storesDeletedByAllConnections[k] = new nChannelAttributes[outgoingEventWrappers.length];
                    }
                    baseClientExceptions = new nBaseClientException[responseMembers.length][];
                    for(int k = 0; k < baseClientExceptions.length; ++k) {
                        baseClientExceptions[k] = new nBaseClientException[outgoingEventWrappers.length];
                    }
                }
                for(int k = 0; k < responseMembers.length; ++k) {
                    fExternalable response = responseMembers[k];
                    // An nDeleteChannel result means this connection deleted store k; any other
                    // result is treated as an event describing the error.
                    if(response instanceof nDeleteChannel) {
                        storesDeletedByAllConnections[k][i] = ((nDeleteChannel)response).getChannelAttributes();
                        baseClientExceptions[k][i] = null;
                    }
                    else {
                        storesDeletedByAllConnections[k][i] = null;
                        baseClientExceptions[k][i] = getBaseClientException((nEvent)response, " delete request exception for " + this.eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
                    }
                }
            }
            else {
                ++failCount;
                String message = "The session is not currently connected to the server " + this.eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
                baseClientExceptionsFull[i] = new nSessionNotConnectedException(message);
            }
        }
        // The listener hears only whole-connection failures, and only when every connection
        // failed.
        if (failCount == eventProcessor
                .getCountOfConnections()) {
            for(nBaseClientException baseClientException : baseClientExceptionsFull) {
                if(baseClientException != null) {
                    storeManager.getExceptionListener().processException(baseClientException);
                }
            }
            return handleExceptions(baseClientExceptionsFull);
        }

        nDeleteChannels evt = (nDeleteChannels) outgoingEventMultiplexWrapper.getOriginalEvent();
        // The response array is a new array holding the same entry objects as the request.
        fExternalable[] delChannels = new fExternalable[evt.getRequestAttributes().length];
        System.arraycopy(evt.getRequestAttributes(),0, delChannels, 0, delChannels.length);
        evt.setResponseAttributes(delChannels);

        // Null means no connection returned a batch delete reply, so the response is just the
        // copied request entries.
        if(storesDeletedByAllConnections == null) {
            return evt;
        }

        for(int i = 0; i < storesDeletedByAllConnections.length; ++i) {
            // Store i counts as failed only if no connection deleted it; a store deleted on 1 of 3
            // connections is a success.
            boolean hasOnlyFailures = true;
            for(nChannelAttributes cAttr : storesDeletedByAllConnections[i]) {
                if(cAttr != null) {
                    hasOnlyFailures = false;
                    break;
                }
            }
            if(hasOnlyFailures) {
                // That store's response entry becomes the exception combined from its
                // per-connection errors.
                delChannels[i] = handleExceptions(baseClientExceptions[i]);
                continue;
            }
            for(int k = 0; k < outgoingEventWrappers.length; ++k) {
                if(storesDeletedByAllConnections[i][k] != null) {
                    // The lookup uses the request entry at i, not the attributes the connection
                    // returned, and runs again for each connection that deleted the store.
                    nAbstractChannel channel = storeManager.get(((nDeleteChannel)delChannels[i]).getChannelAttributes());
                    if(channel != null) {
                        nChannelAttributes deletedStore = storeManagerHelper.getBaseChannel(channel).getBaseChannelAttributes();
                        HSLogger.println(fLogLevel.TRACE, "Received response for delete channels for store: "+deletedStore.getName()+" event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                        storeManager.remove(deletedStore);
                    }
                }
            }
        }
        // The reply mixes entries: request entries for stores deleted somewhere, and exception
        // events for the rest.
        return evt;
    }

    /**
     * Joins the requested store names, each followed by a space; for example, stores a and b give
     * "a b ".
     */
    private StringBuilder getStoreNameBuilder(nDeleteChannels evt) {
        StringBuilder stringBuilder = new StringBuilder();
        fExternalable[] requestAttributes = evt.getRequestAttributes();
        for(fExternalable requestAttr : requestAttributes) {
            stringBuilder.append(((nDeleteChannel)requestAttr).getChannelAttributes().getName()).append(" ");
        }
        return stringBuilder;
    }
}
