/*
 * Creates several stores in one batch request across all connections. Outbound, it marks each
 * inner make-channel request to ignore cluster-flag problems, lists the store names when trace
 * logging is on, and wraps the batch. Inbound, it builds a grid of returned attributes and
 * exceptions with one row per store and one column per connection. It counts connections that were
 * not connected or did not return a batch reply. If every connection failed, it returns the result
 * of handleExceptions. Otherwise it builds the response from a copy of the request array. Each
 * store slot becomes either that store's handled exception or a combined copy of the first
 * connection's attributes, registered with the store manager.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

/**
 * MAKE_CHANNELS command handler 
 */
class nMakeChannelsHandler extends EventHandler {

    private final nStoreManagerImpl storeManager;

    nMakeChannelsHandler(EventProcessor aEventProcessor, nStoreManagerImpl aStoreManager) {
        super(nEventFactory.ADD_CHANNELS, aEventProcessor);
        storeManager = aStoreManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent aEvent) {
        nMakeChannels anEvent = (nMakeChannels) aEvent;
        // Each inner request is changed in place before the batch is wrapped and sent.
        fExternalable[] requestAttributes = anEvent.getRequestAttributes();
        for (fExternalable fExternalable : requestAttributes) {
            nMakeChannel internalEvent = (nMakeChannel) fExternalable;
            internalEvent.getChannelAttributes().setIgnoreClusterFlagProblems();
        }
        // Store names are collected only when trace logging is on, so the string is not built
        // otherwise.
        if (HSLogger.canLog(fLogLevel.TRACE)) {
            StringBuilder storeNames = new StringBuilder();
            requestAttributes = anEvent.getRequestAttributes();
            for (fExternalable fExternalable : requestAttributes) {
                nMakeChannel internalEvent = (nMakeChannel) fExternalable;
                storeNames.append(internalEvent.getChannelAttributes().getName()).append(" ");
            }

            HSLogger.println(fLogLevel.TRACE, "Sending make channels: " + storeNames.toString() + " event to: " + eventProcessor.getHiddenConnectionsIDs());
        }

        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nMakeChannels) aEvent, eventProcessor);
    }

    @Override
    @SuppressWarnings("rawtypes")
    nEvent processEventInbound(OutgoingEventMultiplexWrapper aEventWrapper) {
        nSynchronousCallbackWrapper[] anEvents = (nSynchronousCallbackWrapper[]) aEventWrapper.getOutgoingEventWrappers();
        // Allocated on the first batch reply and sized from its result count; for example, 2
        // stores over 3 connections give a 2 by 3 grid.
        nChannelAttributes[][] eventsPerStore = null;
        nBaseClientException[][] storePerEvents = null;
        int countOfUnsuccessfullRequests = 0;
        nBaseClientException[] eventException = new nBaseClientException[anEvents.length];
        for (int x = 0; x < anEvents.length; x++) {
            if (anEvents[x] != null) {
                nEvent aAttrs = anEvents[x].getInboundEvent();
                // 37 is the make channels event id
                if (aAttrs.getId() != nEventFactory.ADD_CHANNELS) {
                    HSLogger.println(fLogLevel.WARN, "We should have a make channels event, but was: " + aAttrs.getClass().getName());
                    countOfUnsuccessfullRequests++;
                    eventException[x] = getBaseConnectionException(aAttrs, getStoreNameBuilder((nMakeChannels) aEventWrapper.getOriginalEvent()).toString(),
                        "During creating stores : %s an issue was raised against : %s connection will be excluded from further processing with this store. Reason :",
                        eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());

                    continue;
                }
                nMakeChannels aMakeChannels = (nMakeChannels) aAttrs;
                fExternalable[] results = aMakeChannels.getResults();
                // The grid is allocated only once, so later replies fill the rows sized by the
                // first reply.
                if (eventsPerStore == null) {
                    eventsPerStore = new nChannelAttributes[results.length][];
                    for (int i = 0; i < eventsPerStore.length; i++) {
                        eventsPerStore[i] = new nChannelAttributes[anEvents.length];
                    }
                    storePerEvents = new nBaseClientException[results.length][];
                    for (int i = 0; i < storePerEvents.length; i++) {
                        storePerEvents[i] = new nBaseClientException[anEvents.length];
                    }
                }
                for (int i = 0; i < results.length; i++) {
                    fExternalable eventResponse = results[i];
                    // A store's cell holds either its attributes, with the exception cleared, or
                    // an exception tagged with the session info, never both.
                    if (eventResponse instanceof nMakeChannel) {
                        nMakeChannel response = (nMakeChannel) eventResponse;
                        eventsPerStore[i][x] = response.getChannelAttributes();
                        storePerEvents[i][x] = null;
                    } else {
                        nEvent exceptionEvent = ((nEvent) eventResponse);
                        eventsPerStore[i][x] = null;
                        storePerEvents[i][x] = getBaseClientException(exceptionEvent, " make channel request exception for "
                            + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
                    }
                }

            } else {
                // A missing wrapper means the connection was not connected, and it counts toward
                // the all-failed total like a wrong reply.
                countOfUnsuccessfullRequests++;
                String extraComments = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo();
                eventException[x] = new nSessionNotConnectedException(extraComments);
            }
        }

        // if the number of failures is equal to the number of connection we
        // have
        // get out of here...
        if (countOfUnsuccessfullRequests == eventProcessor.getCountOfConnections()) {// completely
            // failed
            return handleExceptions(eventException);
        }

        nMakeChannels originalRequest = (nMakeChannels) aEventWrapper.getOriginalEvent();

        // System.arraycopy copies references, so each response element starts as the same
        // nMakeChannel object as the matching request element.
        fExternalable requestAttributes[] = new fExternalable[originalRequest.getRequestAttributes().length];
        System.arraycopy(originalRequest.getRequestAttributes(), 0, requestAttributes, 0, requestAttributes.length);

        originalRequest.setResponseAttributes(requestAttributes);
        // With no batch reply the grid was never built, and the response keeps the request's
        // elements unchanged.
        if (eventsPerStore == null) {
            return originalRequest;
        }
        for (int x = 0; x < eventsPerStore.length; x++) {
            nChannelAttributes[] attributesPerConnection = eventsPerStore[x];
            // A store fails only when every connection's cell is null; for example, [null, attrs,
            // null] counts as created.
            boolean makeChannelFailed = true;
            for (nChannelAttributes aAttrs : attributesPerConnection) {
                if (aAttrs != null) {
                    makeChannelFailed = false;
                    break;
                }
            }
            if (makeChannelFailed) {
                // The failed store's slot is replaced by the result of handleExceptions for that
                // store's per-connection exceptions.
                requestAttributes[x] = handleExceptions(storePerEvents[x]);

            } else {

                // The first connection that created the store makes the copy and registration; the
                // store manager receives the attributes of every connection in that one call.
                for (int i = 0; i < anEvents.length; i++) {
                    // in case we managed to create a channel on this connection
                    if (attributesPerConnection[i] != null) {
                        // The copy comes from the lowest-indexed connection that created the
                        // store. The full per-connection row goes to the store manager below.
                        nChannelAttributes aCopyAttrs = new nChannelAttributes(attributesPerConnection[i]);
                        HSLogger.println(fLogLevel.TRACE, "Received response for make channels for store: " + aCopyAttrs.getName() + " event from connection: "
                            + eventProcessor.getHiddenConnectionsIDs());
                        // gives the copy a unique global connection id
                        aCopyAttrs.regenerateUniqueId();
                        // 101 is the queue channel mode
                        if (aCopyAttrs.getChannelMode() == ((nMakeChannel) originalRequest.getRequestAttributes()[x]).getChannelAttributes().getChannelMode()) {
                            // Registration happens only when the returned mode equals the mode of
                            // that store's inner request; the copy is set on the response either
                            // way.
                            if (aCopyAttrs.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE) {
                                storeManager.createAndPutQueue(aCopyAttrs, attributesPerConnection);
                            } else {
                                storeManager.createAndPutChannel(aCopyAttrs, attributesPerConnection);
                            }
                        }
                        // This is the same object as the request's inner event, so setting the
                        // copy here also changes the request's element.
                        nMakeChannel response = (nMakeChannel) requestAttributes[x];
                        response.setChannelAttributes(aCopyAttrs);
                        // Stopping at the first success gives one copy and at most one
                        // registration per store.
                        break;
                    }
                }
            }
        }

        // Returns the original request with its response attributes filled: a copy or an exception
        // per store.
        return originalRequest;
    }

    /**
     * Joins every store name in the batch, each followed by a space; for example, stores a and b
     * give "a b ".
     */
    private StringBuilder getStoreNameBuilder(nMakeChannels aEventWrapper) {
        StringBuilder storeNames = new StringBuilder();
        fExternalable[] requestAttributes = aEventWrapper.getRequestAttributes();
        for (fExternalable fExternalable : requestAttributes) {
            nMakeChannel internalEvent = (nMakeChannel) fExternalable;
            storeNames.append(internalEvent.getChannelAttributes().getName()).append(" ");
        }
        return storeNames;
    }
}
