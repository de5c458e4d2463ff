/*
 * Sends one client event over every underlying connection and waits for the combined reply.
 * EventProcessor splits the outbound event into a wrapper holding one slot per connection, in the
 * same order as the connection list, and each slot is written through that connection's own event
 * processor. Requests with a request id are kept in outstandingEvents, so unblockThread and
 * releaseRequests can clear or pause a waiting caller from another thread. After the wait, the
 * reply is built from the wrapper by EventProcessor.processEventInbound.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

class nEventProcessorImpl implements nEventProcessor {

    private final EventProcessor eventProcessor;
    /**
     * Waiting requests keyed by request id. Every access synchronizes on this map. Entries leave
     * it either through the writing thread after its wait, or through unblockThread or
     * releaseRequests.
     */
    private final Long2ObjectOpenAddressingHashMap<OutgoingEventMultiplexWrapper> outstandingEvents;
    private final List<ClientConnectionManager> clientConnectionsManagers;
    private final ClientConnectionManagerImpl connectionManager;
    private final nStoreManagerImpl storeManager;

    nEventProcessorImpl(ClientConnectionManagerImpl connectionManager, List<ClientConnectionManager> clientConnectionManagers, nStoreManagerImpl storeManager) {
        this.connectionManager = connectionManager;
        this.storeManager = storeManager;
        this.clientConnectionsManagers = clientConnectionManagers;
        this.eventProcessor = new EventProcessor(nRuntime.sDevelopersBuild, clientConnectionManagers);
        outstandingEvents = new Long2ObjectOpenAddressingHashMap<>();
    }

    public void initialise(){
        EventHandlerInitialiser initialiser = new EventHandlerInitialiser();
        // Uses the store manager taken from connectionManager, not the storeManager field.
        initialiser.initialiseEventHandlers(eventProcessor, clientConnectionsManagers, connectionManager.getStoreManager());
    }

    @Override
    public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
        return writeEvent(event, nConstants.getEVENTWAIT());
    }

    @Override
    public nEvent writeEvent(nEvent event, long duration) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
        if (!connectionManager.isAlive()) {
            throw new nSessionNotConnectedException("Session has been closed");
        }
        // While paused, only two events may still be sent: a cancel-requests event and a queue pop
        // whose command is CLOSE. The cast to nPopQueue is reached only after the QUEUE_POP id
        // check passes.
        if ((connectionManager.isPaused() && event.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS)
                && !(event.getId() == nEventFactory.QUEUE_POP && ((nPopQueue) event).getCommand() == nPopQueueCommand.CLOSE)) {
            throw new nSessionPausedException("Session is paused");
        }
        // Any negative duration means wait without limit, so -5 becomes Long.MAX_VALUE, while 0
        // stays 0.
        if (duration <= -1) {
            duration = Long.MAX_VALUE;
        }
        boolean timedOut = false;
        OutgoingEventMultiplexWrapper wrapper = eventProcessor.processEventOutbound(event);
        // A single EXCEPTION event from the outbound split is returned as the reply without
        // sending anything or waiting.
        if(wrapper.getOutgoingEventWrappers().length == 1 && wrapper.getOutgoingEventWrappers()[0].getId() == nEventFactory.EXCEPTION){
            return wrapper.getOutgoingEventWrappers()[0];
        }
        boolean useOutstandingList = false;
        // A request id of -1 is not registered, so unblockThread and releaseRequests cannot reach
        // that call.
        if (wrapper.getRequestId() != -1) {
            useOutstandingList = true;
            synchronized (outstandingEvents) {
                outstandingEvents.put(wrapper.getRequestId(), wrapper);
            }
        }
        // Slot i is sent on connection i, and a null slot means that connection gets nothing.
        for (int i=0; i < wrapper.getOutgoingEventWrappers().length; ++i) {
            try {
                if (wrapper.getOutgoingEventWrappers()[i] != null) {
                    clientConnectionsManagers.get(i).getEventProcessor().writeEvent(wrapper.getOutgoingEventWrappers()[i], duration);
                }
            } catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e) {
                HSLogger.println(fLogLevel.TRACE, "Failed to send event: " + wrapper.getOutgoingEventWrappers()[i].getClass().getSimpleName() + " to connection: " + clientConnectionsManagers.get(i).getSessionInfo(), e);
                // A failed send still counts down the wrapper's latch, so the wait below is not
                // held up by a reply that will never come from that connection. The error goes to
                // the exception listener instead of to the caller.
                wrapper.decreaseCountDownLatch();
                storeManager.getExceptionListener().processException(e);
            }
        }
        try {
            // An interrupt ends the wait early, keeps the thread's interrupt status and is
            // treated as a timeout unless the checks below report something else first.
            timedOut = !wrapper.waitForComplete(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            timedOut = true;
        }
        if (useOutstandingList) {
            synchronized (outstandingEvents) {
                outstandingEvents.remove(wrapper.getRequestId());
            }
        }
        // returning / resetting session
        if (!connectionManager.isAlive()) {
            throw new nSessionNotConnectedException("Session has been closed via another thread");
        }

        // Pause is checked again here, now also covering a pause that releaseRequests marked on
        // the wrapper, with the same two exempt events.
        if ((connectionManager.isPaused() || wrapper.wasPaused() )&&
                !(event.getId() == nEventFactory.CLIENT_CANCEL_REQUESTS) &&
                !(event.getId() == nEventFactory.QUEUE_POP && ((nPopQueue) event).getCommand() == nPopQueueCommand.CLOSE)) {
            throw new nSessionPausedException("Session is paused");
        }
        // A wrapper cleared by unblockThread or releaseRequests is reported as a disconnect, and
        // this takes precedence over a timeout.
        if (wrapper.isClear()) {
            throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
        }
        if (timedOut) {
            // The message shows the default wait constant, the request id and the class of the
            // original event.
            throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT() + " last ID = " + wrapper.getRequestId() + " " + wrapper.getOriginalEvent().getClass().toString());
        }
        return eventProcessor.processEventInbound(wrapper);
    }

    /**
     * Clears every outstanding request whose waiting thread has the given name, so that thread's
     * writeEvent reports a disconnect once its wait returns.
     */
    void unblockThread(String targetThreadname) {
        synchronized (outstandingEvents) {
            final Iterator<OutgoingEventMultiplexWrapper> iter = outstandingEvents.iterator();
            while (iter.hasNext()) {
                final OutgoingEventMultiplexWrapper wrapper = iter.next();
                if (wrapper.getThread().getName().equals(targetThreadname)) {
                    wrapper.clear();
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void close() {

    }

    /**
     * For each outstanding request whose original event matches: if the session is paused, the
     * request is marked paused and writeEvent reports nSessionPausedException; otherwise it is
     * cleared and writeEvent reports nSessionNotConnectedException. In both cases it is removed
     * from the map.
     */
    void releaseRequests(Predicate<nEvent> matcher) {
        if (matcher == null) {
            throw new IllegalArgumentException("Matcher must not be null");
        }
        synchronized (outstandingEvents) {
            for (final Iterator<OutgoingEventMultiplexWrapper> iter = outstandingEvents.iterator(); iter.hasNext();) {
                final OutgoingEventMultiplexWrapper request = iter.next();
                if (matcher.test(request.getOriginalEvent())) {
                    if (connectionManager.isPaused()) {
                        request.paused();
                    } else {
                        request.clear();
                    }
                    iter.remove();
                }
            }
        }
    }
}
