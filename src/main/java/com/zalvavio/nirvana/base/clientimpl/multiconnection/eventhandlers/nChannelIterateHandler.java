/*
 * Turns one channel-iterate request into iterator operations on each hidden connection, and folds
 * their results back into one reply. The outbound side looks up the StoreGroup for the request's
 * channel attributes id and acts on the command. For next, it returns a synchronous-consumer
 * wrapper tied to the iterator's consumer manager and its latch. Close, ack, rollback and open act
 * directly on the per-connection iterator slots, which are indexed in the same order as the
 * connections. First, last and previous throw. A recorded client exception is attached as an
 * exception event, and processEventInbound copies the fetched events into the request or returns
 * that exception event.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.IteratorMetaData;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nChannelIteratorWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nSynchronousConsumerEventCallbackWrapper;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Arrays;

/**
 * Class invoked for any operations related to iterators
 */
class nChannelIterateHandler extends EventHandler {

    /**
     * Source of the StoreGroup for each channel attributes id, and of the exception listener that
     * ack and rollback failures are reported to.
     */
    private final nStoreManagerImpl storeManager;
    private static final String CLASS_NAME = nChannelIterateHandler.class.getSimpleName();

    /**
     * Registers for CHANNEL_ITERATE events; eventProcessor supplies the ordered connection list
     * whose indexes match the per-connection iterator and store arrays used below.
     */
    nChannelIterateHandler(EventProcessor eventProcessor,
                           nStoreManagerImpl storeManager) {
        super(nEventFactory.CHANNEL_ITERATE, eventProcessor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
        nChannelIterate iterate = (nChannelIterate) event;
        // Every command branch works from this StoreGroup, and its iterator consumer manager is
        // looked up by the request's iterator id.
        StoreGroup storeList = storeManager.getStoreList(iterate.getChannelAttributesId());
        int command = iterate.getCommand();
        // Holds only the latest failure: a later connection's error overwrites an earlier one. At
        // the end it decides whether an exception event is attached.
        nBaseClientException baseClientException = null;
        if(storeList.getPublicStore().getTraceLogger().isInfoEnabled()) {
            storeList.getPublicStore().getTraceLogger().info("HS> channel iterate request received. "+ ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()) +
                    ", " + ClientEventTraceLoggerContext.addChannelIterateInfo(iterate),CLASS_NAME);
        }
        switch (command) {
            // get first / get last / get previous
            case nChannelIterate.sFirst:
            case nChannelIterate.sLast:
            case nChannelIterate.sPrev:
                // These commands end in a runtime exception thrown to the caller, not in an
                // exception event.
                throw new UnsupportedOperationException("Operations: get Last/First/Previous are not supported within an HS environment.");
            // get next
            case nChannelIterate.sNext: {
                SynchronousEventConsumerManager iteratorEventConsumerManager = storeList.getIteratorEventConsumerManager(iterate.getIteratorId());
                // The second argument is false only when the request's timeout is -1; any other
                // value, including 0, passes true. The returned callbacks and the manager's latch
                // let the wrapper wait for the connections, and processEventInbound later reads
                // the answer back from the same manager.
                nSynchronousConsumerEventCallbackWrapper[] iteratorRequestArray = iteratorEventConsumerManager.requestIterateEvent(iterate,
                        ( iterate.getTimeout() != -1L ));
                return new SynchronousConsumerOutgoingEventMultiplexWrapper(Thread.currentThread(), iterate,
                        iteratorRequestArray, iteratorEventConsumerManager,
                        iteratorEventConsumerManager.getCountDownLatch());
            }
            // close
            case nChannelIterate.sClose: {
                SynchronousEventConsumerManager iteratorEventConsumerManager = storeList.getIteratorEventConsumerManager(iterate.getIteratorId());
                nChannelIteratorWrapper[] channelIterators = iteratorEventConsumerManager.getChannelIterators();
                // Index i selects both the connection and its iterator slot. Only a connected
                // session has its iterator closed and its slot cleared; a disconnected one is
                // logged and its slot is left as it was.
                for (int i = 0; i < eventProcessor
                        .getCountOfConnections(); i++) {
                    if (eventProcessor
                            .getClientConnectionsHidden().get(i).isConnected()) {
                        if (channelIterators[i] != null) {
                            channelIterators[i].close();
                            iteratorEventConsumerManager.setChannelIterator(null, i);
                        }
                    } else {
                        HSLogger.println(fLogLevel.DEBUG, "Failed to close iterator on connection: " +  eventProcessor
                                .getClientConnectionsHidden().get(i).getSessionInfo() + " as session is not connected.");
                    }
                }
                // The consumer manager is removed even when some connections were skipped above.
                storeList.removeIteratorEventManager(iterate.getIteratorId());
            }
                break;
            // acknowledge events up to the given event id
            case nChannelIterate.sAck: {
                StoreGroup.EventGrouping[] eventGroupings = storeList
                        .getAndReleaseEventEqualAndLesser(iterate.getEID());
                if (eventGroupings == null) {
                    break;
                }
                SynchronousEventConsumerManager iteratorEventConsumerManager = storeList.getIteratorEventConsumerManager(iterate.getIteratorId());
                nChannelIteratorWrapper[] channelIterators = iteratorEventConsumerManager.getChannelIterators();
                for (int i = 0; i < eventProcessor
                        .getCountOfConnections(); i++) {
                    try {
                        // Grouping slots are per connection; only a connection with a released
                        // event is acked, using that connection's own hidden event id.
                        if (eventGroupings[i] != null) {
                            channelIterators[i].ack(eventGroupings[i]
                                    .getHiddenEventIdentifier());
                        }
                    } catch (nSecurityException | nChannelNotFoundException
                            | nSessionNotConnectedException
                            | nRequestTimedOutException
                            | nSessionPausedException
                            | nUnexpectedResponseException
                            | nRealmNotFoundException | nSelectorParserException e) {
                        // The failure goes to the exception listener and the log, but the loop
                        // goes on so the remaining connections are still acked.
                        storeManager.getExceptionListener().processException(e);
                        HSLogger.println(fLogLevel.WARN,
                                "Exception while processing event. On connection: " + eventProcessor
                                        .getClientConnectionsHidden().get(i).getSessionInfo()
                                        + " " + e.getMessage(), e);
                        baseClientException = e;
                    }
                }
                break;
            }
            // rollback
            case nChannelIterate.sRollback: {
                long[] ackEvents = iterate.getAckEvents();
                // Sorting in place puts the highest id last. For example, ack events {7, 3, 9}
                // become {3, 7, 9}, and groups up to id 9 are released and rolled back.
                Arrays.sort(ackEvents);
                StoreGroup.EventGrouping[] eventGroupings = storeList
                        .getAndReleaseEventEqualAndLesser(ackEvents[ackEvents.length - 1]);
                SynchronousEventConsumerManager iteratorEventConsumerManager = storeList.getIteratorEventConsumerManager(iterate.getIteratorId());
                nChannelIteratorWrapper[] channelIterators = iteratorEventConsumerManager.getChannelIterators();
                for (int i = 0; i < eventProcessor
                        .getCountOfConnections(); i++) {
                        try {
                            // Both the released event and the iterator must be present; a
                            // connection missing either one is skipped.
                            if (eventGroupings[i] != null && channelIterators[i] != null) {
                                channelIterators[i].rollback(eventGroupings[i]
                                        .getHiddenEventIdentifier());
                            }
                        } catch (nSecurityException
                                | nChannelNotFoundException
                                | nSessionNotConnectedException
                                | nRequestTimedOutException
                                | nSessionPausedException
                                | nUnexpectedResponseException
                                | nRealmNotFoundException | nSelectorParserException e) {
                            storeManager.getExceptionListener().processException(e);
                            HSLogger.println(fLogLevel.WARN,
                                    "Exception while processing event. On connection: " + eventProcessor
                                            .getClientConnectionsHidden().get(i).getSessionInfo()
                                            + " " + e.getMessage(),
                                    e);
                            // As with ack, the last failure wins; processEventInbound returns its
                            // exception event to the caller.
                            baseClientException = e;
                        }
                }
                break;
            }
            // create
            case nChannelIterate.sOpen: {
                SynchronousEventConsumerManager iteratorEventConsumerManager = storeList.getIteratorEventConsumerManager(iterate.getIteratorId());
                long durableNameId = iterate.getNameId();
                DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(durableNameId);
                // Starts as the inverse of auto-ack; a durable found below may override it.
                boolean ef = !iterate.isAutoAck();
                if(durableGroup != null) {
                    // Only the first non-null entry of the durable list is read to decide ef for
                    // every connection.
                    nDurable durable = null;
                    for (nDurable d : durableGroup.getHiddenDurableList()) {
                        if (d != null) {
                            durable = d;
                            break;
                        }
                    }
                    if (durable != null) {
                        // The expression is true unless auto-ack is on and the durable is neither
                        // shared nor serial. For example, auto-ack off gives true; auto-ack on
                        // with a shared durable gives true; auto-ack on with a plain durable gives
                        // false.
                        ef = (!iterate.isAutoAck()) || (iterate.isAutoAck() && (durable.isShared() || durable.isSerial()));
                    }
                }
                boolean processedChannelIterate = false;
                for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
                    // Stores are indexed by connection like the iterators; a connection with no
                    // channel is logged and skipped.
                    nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
                    if(channel == null){
                        HSLogger.println(fLogLevel.DEBUG, "Failed to create iterator on connection: " + eventProcessor
                                .getClientConnectionsHidden().get(i).getSessionInfo() + " as channel is not present." );
                        continue;
                    }
                    nDurable durable = (durableGroup == null) ? null : durableGroup.getHiddenDurableList()[i];
                    // A name id of -1 means no durable is named, so every connection with a
                    // channel gets an iterator. With a named durable, only connections that hold
                    // that durable get one.
                    if(durableNameId == -1L || durable != null) {
                        nChannelIteratorWrapper channelIterator = null;
                        try {
                            // The -1L passed here matches the -1L stored in the iterator metadata
                            // below.
                            channelIterator = new nChannelIteratorWrapper(storeManager, channel, -1L, iterate.getSelector(),
                                    durable, iterate.isAutoAck(), ef);
                            // The flag and the slot are set only after the constructor returns; if
                            // it throws, neither changes.
                            processedChannelIterate = true;
                            iteratorEventConsumerManager.setChannelIterator(channelIterator, i);
                        } catch (nNameAlreadyBoundException | nSelectorParserException
                                | nUnexpectedResponseException | nSessionPausedException
                                | nSessionNotConnectedException | nRequestTimedOutException e) {
                            // A creation failure is logged and recorded, but the other connections
                            // are still tried.
                            HSLogger.println(fLogLevel.WARN, e.getMessage());
                            baseClientException = e;
                        }
                    }
                }
                if(processedChannelIterate){
                    // Metadata is saved once, and only if at least one connection got an iterator.
                    iteratorEventConsumerManager.setIteratorMetaData(new IteratorMetaData(-1L, iterate.isAutoAck(),
                            iterate.getMaxUnackedEvents(), ef, iterate.getSelector(), iterate.getNameId()));
                    // Partial success counts as success. With three connections where one throws,
                    // the open reports no error.
                    baseClientException = null;
                }
            }
                break;
        }
        // The exception event carries the recorded exception's id and message.
        if (baseClientException != null) {
            if(storeList.getPublicStore().getTraceLogger().isWarnEnabled()) {
                storeList.getPublicStore().getTraceLogger().warn("HS> channel iterate operation failed. reason="+baseClientException.getMessage()+", "+ ClientEventTraceLoggerContext.addChannelIterateInfo(iterate),CLASS_NAME);
            }
            return new OutgoingEventMultiplexWrapper(Thread.currentThread(), event,
                    new nEvent[]{new nExceptionEvent(baseClientException.getID(),
                            baseClientException.getMessage(), true)});
        }

        // No error was recorded, so the wrapper carries only the request.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), event);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper) {
        // The original request is reused as the reply, so the fetched events are copied into it.
        nChannelIterate originalEvent = (nChannelIterate) outgoingEventMultiplexWrapper.getOriginalEvent();
        if (originalEvent.getCommand() == nChannelIterate.sNext) {
            SynchronousEventConsumerManager iteratorEventConsumerManager = storeManager.getStoreList(originalEvent.getChannelAttributesId())
                    .getIteratorEventConsumerManager(originalEvent.getIteratorId());
            // This is the answer the consumer manager gathered for a next request.
            nEvent inboundEvent = iteratorEventConsumerManager.getInboundEvent();
            // An inbound event of another type, such as an exception, is returned in place of the
            // request.
            if(inboundEvent != null && inboundEvent.getId() != nEventFactory.CHANNEL_ITERATE) {
                return inboundEvent;
            }
            // A null inbound event leaves the request without events.
            if(inboundEvent != null) {
                originalEvent.setEvent(((nChannelIterate)inboundEvent).getEvent());
                originalEvent.setEvents(((nChannelIterate)inboundEvent).getEvents());
            }
        }

        // Only for ack and rollback does this method return the exception event built outbound;
        // for the other commands the request itself is returned.
        if(originalEvent.getCommand() == nChannelIterate.sAck ||
        originalEvent.getCommand() == nChannelIterate.sRollback){
            for(nEvent e : outgoingEventMultiplexWrapper.getOutgoingEventWrappers()){
                if(e.getId() == nEventFactory.EXCEPTION){
                    return e;
                }
            }
        }
        return originalEvent;
    }

}
