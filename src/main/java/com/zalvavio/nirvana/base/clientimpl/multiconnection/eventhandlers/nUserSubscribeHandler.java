/*
 * Adds a subscriber on every hidden connection of a store group and reports failure only when no
 * connection could subscribe. processEventInbound looks up the store group by channel attributes
 * id and branches: a name id other than -1 selects the durable path, otherwise the plain path
 * runs. Both paths build an EventListenerMultiplexer holding one hidden listener per connection
 * and call addSubscriber on each hidden base channel with the listener at the same index. After a
 * success, the multiplexer is registered as the group's async listener while none is active.
 * Per-connection failures are logged and stored by index; if all connections failed, each
 * exception goes to the exception listener and handleExceptions builds the reply, otherwise the
 * original event is returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.EventListenerMultiplexer;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nUserSubscribeHandler extends EventHandler {
    /**
     * Passed as the source name on every trace-logger call in this handler.
     */
    private static final String CLASS_NAME = nUserSubscribeHandler.class.getSimpleName();
	private final nStoreManagerImpl storeManager;
	/**
	 * Cached from the store manager at construction, so both subscription paths share one helper
	 * instance.
	 */
	private final nStoreManagerHelper storeManagerHelper;

	nUserSubscribeHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.USER_SUBSCRIBE, eventProcessor);
		this.storeManager = storeManager;
		this.storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		// The cast fails fast with a ClassCastException if a non-subscribe event ever reaches this
		// handler.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nUserSubscribe) event);
	}

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
		nUserSubscribe evt = (nUserSubscribe) wrapper.getOriginalEvent();
		// The store group must already exist for this id, since both paths read its hidden store
		// list without a null check on the group.
		StoreGroup storeGroup = this.storeManager.getStoreList(evt.getChannelAttributesId());

		// A name id of -1 marks a plain subscription; any other value names a durable held in the
		// group's durable manager.
		if (evt.getNameId() != -1) {
			// The durable path always builds the multiplexer with true as its last argument.
			return processDurableSubscription(storeGroup, new EventListenerMultiplexer(storeGroup,
					this.storeManagerHelper, eventProcessor.getCountOfConnections(), true), evt);
		}

		// On the plain path the last multiplexer argument is true only for a queue with a non-zero
		// EID; for example, a queue with EID 0 or any channel gets false.
		return processSubscription(storeGroup,
				new EventListenerMultiplexer(storeGroup, this.storeManagerHelper, eventProcessor.getCountOfConnections(),
						storeManagerHelper.isQueue(storeGroup.getPublicStore()) && evt.getEID() != 0L),
				evt);
	}

	private nEvent processSubscription(StoreGroup storeGroup, EventListenerMultiplexer listenerMultiplex, nUserSubscribe evt) {
		// Slots stay null for connections that subscribed, which the all-failed loop below relies
		// on when it skips nulls.
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		int failed = 0;

		// The info message is built only when info tracing is enabled, avoiding the string work
		// otherwise.
		if(storeGroup.getPublicStore().getTraceLogger().isInfoEnabled()) {
            storeGroup.getPublicStore().getTraceLogger().info("HS> Adding subscription. " + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
        }

		for (int x = 0; x < eventProcessor.getCountOfConnections(); x++) {
			nAbstractChannel channel = storeGroup.getHiddenStoreList()[x];
			// A missing store counts as a failure here, as it does on the durable path.
			if (channel == null) {
                failed++;
                exceptions[x] = new nChannelNotFoundException(
                        "User Subscribe for: " + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo()
                                + " failed as store is not present: " + evt.getChannelAttributesId() + " on connection: "
                                + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
            } else {
				nChannelImpl baseChannel = this.storeManagerHelper.getBaseChannel(channel);
				try {
					HSLogger.println(fLogLevel.TRACE,
							"Adding subscription store: " + baseChannel.getBaseChannelAttributes().getName()
									+ " from connection: "
									+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
					// Each connection gets its own hidden listener from the multiplexer, picked by
					// the same index x as the store.
					baseChannel.addSubscriber(listenerMultiplex.getHiddenEventListeners().get(x), evt.getSelector(),
							evt.getEID(), false, evt.isMaintainPriority(), evt.isInfiniteWindow());

					// Checked after every success, so the multiplexer is added only while the
					// group reports no active subscription.
					if (!storeGroup.getAsyncEventListener().hasActiveSubscription())
						storeGroup.addAsyncEventListener(evt, listenerMultiplex);
				} catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException
						| nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException
						| nUnexpectedResponseException | nSelectorParserException e) {

					failed++;
					exceptions[x] = e;
					HSLogger.println(fLogLevel.WARN,
							"Exception while adding subscription on connection: "
									+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo() + " "
									+ e.getMessage(), e);
				}
			}
		}

		// Partial failure is tolerated. For example, with two connections where one has no store
		// and one subscribes, failed is 1, evt is returned and the single exception is only
		// logged.
		if (failed == eventProcessor.getCountOfConnections()) {
			// Null slots are skipped because a connection can leave its slot empty only by
			// succeeding, and that cannot happen in this branch.
			for (nBaseClientException exception : exceptions) {
				if (exception != null) {
					this.storeManager.getExceptionListener().processException(exception);
				}
			}
			return handleExceptions(exceptions);
		}
		return evt;
	}

	private nEvent processDurableSubscription(StoreGroup storeGroup, EventListenerMultiplexer listenerMultiplex, nUserSubscribe evt) {
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		int failed = 0;
		// Looked up once for the request's name id; its hidden durable list is indexed per
		// connection like the store list.
		DurableGroup dg = storeGroup.getDurableManager().getDurableGroup(evt.getNameId());

        if(storeGroup.getPublicStore().getTraceLogger().isInfoEnabled()) {
            storeGroup.getPublicStore().getTraceLogger().info("HS> Adding durable subscription. nameId=" + evt.getNameId() + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
        }

		for (int x = 0; x < eventProcessor.getCountOfConnections(); x++) {
			nAbstractChannel channel = storeGroup.getHiddenStoreList()[x];
			// A missing store or missing durable records an exception and counts as a failure, so
			// the all-failed branch below is reached when every connection failed.
			if (channel == null) {
                failed++;
                exceptions[x] = new nChannelNotFoundException(
                        "User Subscribe for: " + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo()
                                + " failed as store is not present: " + evt.getChannelAttributesId() + " on connection: "
                                + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
            } else {
				nChannelImpl baseChannel = this.storeManagerHelper.getBaseChannel(channel);
				try {
					// A durable missing on this connection fails only that connection, even though
					// its store is present.
					if (dg.getHiddenDurableList()[x] == null) {
						failed++;
						exceptions[x] = new nNameDoesNotExistException(
								"User Subscribe for: " + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo()
										+ " failed as durable is not present: " + evt.getNameId() + " on connection: "
										+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
					} else {
						HSLogger.println(fLogLevel.TRACE,
								"Adding durable subscription from store: " + baseChannel.getBaseChannelAttributes().getName()
										+ " from connection: "
										+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
						// The durable overload takes this connection's durable entry and passes
						// the EID cast to int.
						baseChannel.addSubscriber(listenerMultiplex.getHiddenEventListeners().get(x),
								dg.getHiddenDurableList()[x], evt.getSelector(), false, (int) evt.getEID());

						// Same registration rule as the plain path: the multiplexer is attached
						// only while no subscription is active on the group.
						if (!storeGroup.getAsyncEventListener().hasActiveSubscription())
							storeGroup.addAsyncEventListener(evt, listenerMultiplex);
					}
				} catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException
						| nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException
						| nUnexpectedResponseException | nSelectorParserException | nNameDoesNotExistException
						| nNameAlreadyBoundException | nIllegalArgumentException e) {
					HSLogger.println(fLogLevel.WARN,
							"Exception adding durable subscription on connection: "
									+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo() + " "
									+ e.getMessage(), e);
					failed++;
					exceptions[x] = e;
				}
			}
		}

		// Every slot holds an exception in this branch, since failed equals the connection count
		// only if every connection failed.
		if (failed == eventProcessor.getCountOfConnections()) {
			for (nBaseClientException exception : exceptions) {
                // Each failure is written to the store's trace logger at warn level before it is
                // passed to the exception listener.
                if(storeGroup.getPublicStore().getTraceLogger().isWarnEnabled()) {
                    storeGroup.getPublicStore().getTraceLogger().warn("HS> Failed to add subscription. reason=" + exception.getMessage() + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
                }
                storeManager.getExceptionListener().processException(exception);
			}
			// handleExceptions turns the per-connection exceptions into the single reply event.
			return handleExceptions(exceptions);
		}
		// At least one connection subscribed, so the original request is returned as the success
		// reply.
		return evt;
	}
}
