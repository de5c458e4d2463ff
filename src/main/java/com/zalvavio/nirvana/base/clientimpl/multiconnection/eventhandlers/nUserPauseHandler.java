/*
 * Applies a subscription pause or resume request to every hidden connection of a store group, then
 * makes the paused flag agree across them. processEventOutbound only wraps the event with the
 * calling thread. processEventInbound looks up the store group by the request's channel attributes
 * id and calls handleSubscriberPause on each hidden base channel, counting a missing store or a
 * caught exception as a failure. If every connection failed, the last exception goes to the store
 * manager's exception listener and comes back as an exception event. Otherwise the paused state of
 * the last channel that succeeded is copied onto every present hidden channel, and the original
 * request is returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPauseSub;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * Handles subscription pause / resume requests (i.e. {@link nPauseSub}),
 * pausing/resuming the current subscription on all underlying connections
 */
public class nUserPauseHandler extends EventHandler {
	/**
	 * Supplies the store group lookup, the base-channel helper and the exception listener.
	 */
	private final nStoreManagerImpl storeManager;

	protected nUserPauseHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.USER_PAUSE, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent nEvent) {
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nEvent);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
		nPauseSub nPauseSub = (nPauseSub) wrapper.getOriginalEvent();
		// The store group holds one hidden store per connection, indexed in the same order as the
		// processor's connection list.
		StoreGroup storeGroup = storeManager.getStoreList(nPauseSub.getChannelAttributesId());

		// iterate through each underlying channel pausing them all
		// we track on how many connections the pause/resume failed
		int channelEx = 0;

		// Holds only the most recent failure; each new failure overwrites the previous one.
		nBaseClientException exception = null;

		// Ends up as the last base channel whose pause call returned normally, and serves as the
		// source of truth for the final paused state.
		nChannelImpl nci = null;

		for (int x = 0; x < eventProcessor.getCountOfConnections(); x++) {
			nAbstractChannel channel = storeGroup.getHiddenStoreList()[x];
			if (channel == null) {
				channelEx++;
				exception = new nChannelNotFoundException("Subscription "
						+ (nPauseSub.isPause() ? "pause" : "resume") + " for: "
						+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo()
						+ " failed as store is not present: " + nPauseSub.getChannelAttributesId() + " on connection: "
						+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
			} else {
				// Unwraps the hidden store to its base channel implementation before the pause
				// call is issued.
				nChannelImpl baseChannel = storeManager.getStoreManagerHelper().getBaseChannel(channel);
				try {
					baseChannel.handleSubscriberPause(nPauseSub.isPause());
					nci = baseChannel;
				} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException
						| nNameDoesNotExistException | nChannelNotFoundException e) {
					channelEx++;
					exception = e;
					HSLogger.println(fLogLevel.WARN, "Exception while "
							+ (nPauseSub.isPause() ? "pausing" : "resuming") + " subscription on connection: "
							+ eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo() + " "
							+ e.getMessage(), e);
				}
			}
		}

		// For example, with three connections where two have no store and one throws, channelEx is
		// 3 and the request fails as a whole.
		if (channelEx == eventProcessor.getCountOfConnections()) {
			// couldn't resume/ pause any of the connections
			// deliver a global Nirvana exception
			if (exception == null)
				exception = new nUnexpectedResponseException(
						"Unexpected state while processing subscription pause/resume request.");
			// The failure is pushed to the exception listener as well as being returned, so both
			// the asynchronous and the synchronous callers see it.
			storeManager.getExceptionListener().processException(exception);
			return new nExceptionEvent(exception.getID(), exception.getMessage(), true);
		} else if (nci == null) {
			// this is a bug, if we get here, one of the other cases should have
			// caught it first
			return new nExceptionEvent(26,
					"Unexpected state while processing subscription pause/resume request.", true);
		}

		// now synchronise pause state amongst our multiplex
		for (int x = 0; x < eventProcessor.getCountOfConnections(); x++) {
			// Null slots are skipped, because there is no channel to update on a connection whose
			// store is absent.
			nAbstractChannel channel = storeGroup.getHiddenStoreList()[x];
			if (channel != null) {
				// Copies one channel's flag instead of each channel's own result, so connections
				// that failed still report the same paused state as those that succeeded.
				storeManager.getStoreManagerHelper().getBaseChannel(channel).setPaused(nci.isPaused());
			}
		}

		return nPauseSub;
	}
}
