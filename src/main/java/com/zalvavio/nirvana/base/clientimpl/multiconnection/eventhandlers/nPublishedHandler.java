/*
 * Sends a publish request through one of the hidden connections, moving on to another when the
 * chosen one fails. The outbound side only wraps the event with the current thread. The work is
 * done inbound: the StoreGroup's next publish location picks a hidden store, the event's channel
 * id is rewritten to that store's unique id, and the event is written on the store's base channel.
 * Not-connected, paused and timed-out errors are remembered and the next location is tried. Once
 * as many attempts as there are connections are spent, the last error goes to the exception
 * listener and an nExceptionEvent is returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nPublishedHandler extends EventHandler {

	private final static String CLASS_NAME = ClientEventTraceLoggerContext.getClassNameWithPackage(nPublishedHandler.class);
	
	private final nStoreManagerImpl storeManager;

	nPublishedHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.PUBLISH_REQUEST,eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nPublished) event);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent) {
		nEvent originalEvent = outgoingEvent.getOriginalEvent();
		nPublished published = (nPublished) originalEvent;
		
		StoreGroup storeGroup = storeManager.getStoreList(published.getChannelAttributesId());
		int lastConnectionAttempted = 0;
		int connectionAttempts = 0;
		nAbstractChannel store = null;
		nBaseClientException error = null;
		// connectionAttempts is shared by both loops and counts every slot looked at, null ones
		// included. With 3 connections, a null first pick uses attempt 1, a pick that throws uses
		// attempt 2, and the third pick uses attempt 3; if that one also throws, the outer test
		// fails and its error is reported.
		while (connectionAttempts < eventProcessor.getCountOfConnections()) {
			int currentSelection = 0;
			store = null;
			// The post-increment compares before counting, so new locations are drawn only until a
			// store is found or the budget is used up.
			while (store == null && connectionAttempts++ < eventProcessor.getCountOfConnections()) {
				currentSelection = storeGroup.allocateNextPublishRequestLocation();
				store = storeGroup.getHiddenStoreList()[currentSelection];
			}

			if (store != null && store.getTraceLogger().isInfoEnabled()) {
				store.getTraceLogger().info("HS> Sending publish request." +
						" nPublished={" + ClientEventTraceLoggerContext.addPubEventTraceInfo(published) + "}" +
						", conn=" + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
			}
			// A null store here means the budget ran out inside the inner loop. error is set, and
			// continue returns to the outer test, which then ends the loop.
			if (store == null) {
				HSLogger.println(fLogLevel.ERROR, "Unexpected state has occurred event not sent: could not find store with ID: " + published.getChannelAttributesId());
				error = new nChannelNotFoundException("Unexpected state has occurred event not sent: could not find store with ID: " + published.getChannelAttributesId());
				continue;
			}

			// Kept only to name the connection in the log message of the catch below.
			lastConnectionAttempted = currentSelection;
			// The event's channel id is overwritten with the chosen hidden store's id before each
			// write, so a retry rewrites it for the next store.
			published.setChannelAttributesId(storeManager.getStoreManagerHelper().getAttributes(store).getUniqueId());
			try {
				// The first successful write returns that channel's writeEvent result directly.
				return storeManager.getStoreManagerHelper().getBaseChannel(store).writeEvent(published);
			} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException e) {
				error = e;
				HSLogger.println(fLogLevel.DEBUG,"Exception while publishing event on channel: " + store.getStoreAttributes().getName() +" on connection: " + eventProcessor.getClientConnectionsHidden().get(lastConnectionAttempted).getSessionInfo());
			}
		}

		// error holds whichever failure happened last.
		storeManager.getExceptionListener().processException(error);
		return new nExceptionEvent(error.getID(), error.getMessage(), true);
	}
}
