/*
 * Creates one store on every connection of a multi-connection session. Outbound, it builds one
 * callback wrapper per connected connection and leaves null slots for disconnected ones. Cluster
 * members get their own clone with the cluster-wide flag set, and the others share the request.
 * The latch is sized to the connected count. Inbound, it records each connection's returned
 * attributes or exception and reports each failed reply to the store manager's exception listener.
 * If no connection succeeded it returns the result of handleExceptions. Otherwise it copies the
 * first successful attributes with a new unique id, registers a queue or channel when the mode
 * matches the request, and returns the request carrying that copy.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.concurrent.CountDownLatch;

/**
 * MAKE_CHANNEL MultiCXN handler
 * When creating a store for a multi connection session, we need to send out this command to all connections 
 * For connections that are members of a cluster, a clone of the request is sent with the cluster wide flag set.
 */
class nMakeChannelHandler extends EventHandler {

    private final nStoreManagerImpl storeManager;

    nMakeChannelHandler(EventProcessor aEventProcessor, nStoreManagerImpl aStoreManager) {
        super(nEventFactory.ADD_CHANNEL, aEventProcessor);
        storeManager = aStoreManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent aEvent) {
        nMakeChannel anEvent = (nMakeChannel) aEvent;
        HSLogger.println(fLogLevel.TRACE, "Sending channel: " + anEvent.getChannelAttributes().getName() 
            + " creation event to: " + eventProcessor.getHiddenConnectionsIDs());
        // Set on the request before the loop, so it is already in place when any clone is taken.
        anEvent.getChannelAttributes().setIgnoreClusterFlagProblems();
        int countOfTrans = eventProcessor.getCountOfConnections();
        int countOfNonConnectedSessions = 0;
        // Indexed by connection position; a slot stays null for a connection that was not
        // connected, and the inbound step reads that null as not connected.
        nSynchronousCallbackWrapper[] anEventWrappers = new nSynchronousCallbackWrapper[countOfTrans];
        for (int x = 0; x < anEventWrappers.length; x++) {
            ClientConnectionManager cliConMgr = eventProcessor.getClientConnectionsHidden().get(x);
            if (cliConMgr.isConnected()) {
                if (cliConMgr.isMemberOfCluster()) {
                    // Each cluster member gets its own clone, so the cluster-wide flag is set on
                    // the clone's attributes, not on anEvent, which non-member connections receive
                    // unchanged.
                    nMakeChannel eventClone = (nMakeChannel) anEvent.getClone();
                    eventClone.getChannelAttributes().setClusterWide(true);
                    anEventWrappers[x] = new nSynchronousCallbackWrapper(eventClone);
                } else {
                    anEventWrappers[x] = new nSynchronousCallbackWrapper(anEvent);
                }
            } else {
                countOfNonConnectedSessions++;
            }
        }

        // The latch counts only connected connections; for example, 3 connections with 1
        // disconnected give a count of 2.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), anEvent, anEventWrappers, new CountDownLatch(countOfTrans - countOfNonConnectedSessions));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper aEventWrapper) {
        nMakeChannel originalRequest = (nMakeChannel) aEventWrapper.getOriginalEvent();
        nSynchronousCallbackWrapper[] connectionResponses = (nSynchronousCallbackWrapper[]) aEventWrapper.getOutgoingEventWrappers();
        // Both arrays are indexed by connection position, so slot i always describes the
        // connection at hidden index i.
        nChannelAttributes[] attributesPerConnection = new nChannelAttributes[eventProcessor.getCountOfConnections()];

        nChannelAttributes firstSucessfullAttrs = null;
        nBaseClientException[] eventException = new nBaseClientException[eventProcessor.getCountOfConnections()];
        // Lets start by finding out if any connection issued an error...
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
            nSynchronousCallbackWrapper aEventWrapper1 = connectionResponses[i];
            // A null slot means the connection was not connected at send time. Its not-connected
            // exception is recorded for handleExceptions but is not passed to the listener.
            if (aEventWrapper1 == null) {
                String extraComments = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
                eventException[i] = new nSessionNotConnectedException(extraComments);
                continue;
            }
            nEvent connectionEvent = aEventWrapper1.getInboundEvent();
            // 1: make channel response, 40: security event, 75: exception event
            if (connectionEvent.getId() == nEventFactory.ADD_CHANNEL) {
                attributesPerConnection[i] = ((nMakeChannel) connectionEvent).getChannelAttributes();
                if (firstSucessfullAttrs == null) {
                    // The first success in connection order wins; for example, if connection 0
                    // fails and connections 1 and 2 succeed, index 1 is used.
                    firstSucessfullAttrs = attributesPerConnection[i];
                }
            } else {
                HSLogger.println(fLogLevel.WARN, "We should have received a make channel event, but was: " + connectionEvent.getClass().getName() + " from: "
                    + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
                String extraComments = " exception from : " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
                // Only the security and generic exception ids build an exception, and both add the
                // session info of the replying connection to the message.
                if (connectionEvent.getId() == nEventFactory.SECURITY_EXCEPTION) {
                    nSecurity security = (nSecurity) connectionEvent;
                    eventException[i] = new nSecurityException(security.getMessage() + extraComments);
                }
                if (connectionEvent.getId() == nEventFactory.EXCEPTION) {
                    nExceptionEvent exception = (nExceptionEvent) connectionEvent;
                    eventException[i] = nExceptionFactory.getException(exception.getExceptionId(), exception.getMessage() + extraComments);
                }
                // Each failed reply is reported here, even when another connection succeeds.
                storeManager.getExceptionListener().processException(eventException[i]);
            }
        }
        // Create the combined store from the first successful response and
        // return the result
        if (firstSucessfullAttrs == null) { // failed !
            HSLogger.println(fLogLevel.WARN, "Channel: " + originalRequest.getChannelAttributes().getName() + " creation failed for: "
                + eventProcessor.getHiddenConnectionsIDs());
            // Receives one entry per connection, including the not-connected ones, so every cause
            // is available.
            return handleExceptions(eventException);
        }

        HSLogger.println(fLogLevel.TRACE, "Channel: " + originalRequest.getChannelAttributes().getName() + " created for: "
            + eventProcessor.getHiddenConnectionsIDs());
        // creates a copy with a unique global connection id
        nChannelAttributes aCopyAttrs = new nChannelAttributes(firstSucessfullAttrs);
        // The combined copy gets a new unique id instead of the one the first successful
        // connection reported.
        aCopyAttrs.regenerateUniqueId();
        // 101 is the queue channel mode
        if (aCopyAttrs.getChannelMode() == originalRequest.getChannelAttributes().getChannelMode()) {
            // Registration happens only when the returned mode equals the requested mode; on a
            // mismatch nothing is registered, but the copy is still returned.
            if (aCopyAttrs.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE) {
                storeManager.createAndPutQueue(aCopyAttrs, attributesPerConnection);
            } else {
                storeManager.createAndPutChannel(aCopyAttrs, attributesPerConnection);
            }
        }
        // The caller gets the combined copy in place of the attributes it sent.
        originalRequest.setChannelAttributes(aCopyAttrs);

        return originalRequest;
    }

}
