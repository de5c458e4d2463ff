/*
 * Sends client events to the server and matches server responses back to the threads waiting on
 * them. writeEvent checks the session state, then either writes an asynchronous event without
 * waiting, or registers a synchronous event in a map keyed by request identifier and blocks until
 * processEvent, fed by the reading thread, completes that entry. Non-synchronous events and
 * unmatched responses go to the dispatcher as server-originated events. The release methods and
 * unblockThread empty entries so that blocked writers wake with a paused or disconnected error,
 * and a busy-thread counter lets close wait for writers.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRequestResponseContainer;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

class nEventProcessorImpl implements nEventProcessor {

	/**
	 * Outstanding synchronous requests keyed by request identifier; every access locks on the map
	 * itself.
	 */
	private final Long2ObjectOpenAddressingHashMap<nRequestResponseContainer> myEventHash;
	private final ClientEventDispatcher myClientEventDispatcher;
	private final ClientConnectionManagerImpl myConnectionManager;
	/**
	 * Number of threads currently inside writeEvent, which close waits on.
	 */
	private final AtomicInteger myCurrentBusyThreads;

	
	nEventProcessorImpl(ClientConnectionManagerImpl aConnectionManager, ClientEventDispatcher aDispatcher) {
		this.myConnectionManager = aConnectionManager;
		this.myClientEventDispatcher = aDispatcher;
		this.myEventHash = new Long2ObjectOpenAddressingHashMap<nRequestResponseContainer>();
		this.myCurrentBusyThreads = new AtomicInteger(0);
	}
	

	public nEvent writeEvent(nEvent anEvent) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
		return writeEvent(anEvent, nConstants.getEVENTWAIT());
	}

	public nEvent writeEvent(nEvent anEvent, long aWaitTime) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {

		try {
			// Counted before any check so that the finally block always balances it, even when a
			// check throws.
			myCurrentBusyThreads.incrementAndGet();
			
			if (!myConnectionManager.isAlive()) throw new nSessionNotConnectedException("Session has been closed");
			// While the session is paused, only cancel-requests events and the close commands
			// accepted by Constants may pass.
			if ((myConnectionManager.isPaused()) && (anEvent.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS) 
					&& (!Constants.isEventAllowedOnSessionPause(anEvent))) throw new nSessionPausedException("Session is paused");
			// Before the handshake, only the server handshake event may be written.
			if (myConnectionManager.isDisconnected() && (anEvent.getId()!=nEventFactory.SERVER_HANDSHAKE)) throw new nSessionNotConnectedException("Session has not not established yet");

			fConnection connection = myConnectionManager.getBaseConnection();

			myClientEventDispatcher.validateServerSupportsEvent(anEvent, connection.getDriver().getLoginResponse());

			// Async
			if (!anEvent.isSynchronous()) {
				// The asynchronous path never registers a container and always returns null.
				sendOutgoingEventNoWait(connection, anEvent);

				return null;
			}

			// Sync
			myConnectionManager.validateRunThreadIsSafe();

			// Add the container to the hash
			nRequestResponseContainer container = new nRequestResponseContainer((nSynchronous) anEvent, aWaitTime);
			
			// The entry is registered before the write, so a response arriving quickly on the
			// reader thread already finds its container.
			synchronized (myEventHash) {
				myEventHash.put(container.getRequestIdentifier(), container);
			}
			
			sendOutgoingEvent(connection, anEvent);

			// Read the response
			nEvent timeoutResponse = null;

			boolean sent = container.waitForComplete();
			if (!sent) return null;
			
			timeoutResponse = container.getResponse();
			// A null response means the entry was cleared or paused, or the wait ran out. The
			// checks run in order: paused first, then cleared, then a closed session, and only
			// after those a timeout.
			if (timeoutResponse == null) {
				
				// Do we still have a valid connection for this session ?
				if (myConnectionManager.isPaused() || container.wasPaused()) throw new nSessionPausedException("Session is paused");
				else if (container.isClear()) throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
				else if (myConnectionManager.isAlive()==false) throw new nSessionNotConnectedException("Session has been closed via another thread");
				
				// Timed out, clean up..
				synchronized (myEventHash) {
					// After a timeout the entry is still in the map, so it is removed here; a late
					// response then counts as unmatched.
					myEventHash.remove(container.getRequestIdentifier());
				}

				if (myConnectionManager.isConnected()) {
					// The message starts with the default wait, not aWaitTime.
					throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT() + " Session: "
							+ myConnectionManager.getClientAllocatedSessionID() + " with SessionID: "
							+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " last ID = "
							+ container.getRequestIdentifier() + " " + anEvent.getClass().toString());

				} else throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
			}
			
			// The container's response time is narrowed to int and stored on the connection.
			connection.setCurrentResponseTime((int) container.responseTime());
			return timeoutResponse;

		} finally {
			myCurrentBusyThreads.decrementAndGet();
		}
	}

	/**
	 * Any write failure clears the connection and is rethrown as nSessionNotConnectedException,
	 * keeping the cause.
	 */
	private void sendOutgoingEvent(fConnection aConnection, nEvent anEvent) throws nSessionNotConnectedException {
		try {
			aConnection.write(anEvent);
		} catch (Exception e) {
			Constants.logger.error(e);
			myConnectionManager.clearConnection();
			throw new nSessionNotConnectedException(e.toString(), e);
		}
	}

	private void sendOutgoingEventNoWait(fConnection aConnection, nEvent anEvent) throws nSessionNotConnectedException {
		try {
			aConnection.write(anEvent, true, true);
		} catch (Exception e) {
			Constants.logger.error(e);
			myConnectionManager.clearConnection();
			throw new nSessionNotConnectedException(e.toString(), e);
		}
	}


	public void processEvent(nEvent anEvent) {
		// Events that arrive after the session stops being alive are dropped, including responses.
		if (myConnectionManager.isAlive() == false) return;
		
		// An event is only matched to a request when it is an nSynchronous and also flags itself
		// as synchronous.
		if (anEvent instanceof nSynchronous && anEvent.isSynchronous()) {
			boolean isServerResponseOfClientRequest = handleSynchronousEvents((nSynchronous) anEvent);
			if (isServerResponseOfClientRequest) return;
		}

		myClientEventDispatcher.handleServerOriginatingEvent(anEvent);
	}
	
	public void close() {
		// Waits at most 100 rounds of 10 ms (about one second) while writers are busy, releasing
		// every outstanding request each round so blocked writers wake. With no busy writer it
		// returns at once without releasing, and it also returns if writers remain after 100
		// rounds.
		int retry = 0;
		while ((myCurrentBusyThreads.get() > 0) && (retry++ < 100)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {				
			}
			releaseRequests();
		}
	}

	/**
	 * Removal happens under the map lock, so each response completes at most one container, and a
	 * timed-out writer's own removal cannot race it for the same entry.
	 */
	private boolean handleSynchronousEvents(nSynchronous anEvent) {
		// Match the response to its outstanding request.
		nRequestResponseContainer container = null;
			
		synchronized (myEventHash) {
			container = myEventHash.remove(anEvent.getRequestId());

			if (container == null && myConnectionManager.awaitingServerHandshake()) {
				// No direct match while awaiting the server handshake: hand the response
				// to the first outstanding request with event id 66

				for (Iterator<nRequestResponseContainer> iter = myEventHash.values().iterator(); iter.hasNext();) {
					nRequestResponseContainer outstandingRequest = iter.next();
					if (outstandingRequest.getRequest().getId() == nEventFactory.SERVER_HANDSHAKE) {
						// Removing by the entry's own identifier and then breaking keeps the
						// iterator from being advanced after the map has changed.
						container = myEventHash.remove(outstandingRequest.getRequestIdentifier());
						break;
					}
				}
			}
		}

		if (container != null) {
			nSynchronous request = container.getRequest();
			// The dispatcher handles the request and response pair before the response is set on
			// the container that writeEvent is waiting on.
			myClientEventDispatcher.handleClientResponseEvent(request, anEvent);

			container.setResponse(anEvent);
			return true;
		}

		// No outstanding request matches this response: a non-empty consumer
		// response (nPopQueue / nChannelIterate) is logged as an error, any
		// other one as a warning
		if (anEvent.getRequestId() != -1 && anEvent.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS) {
			// Unmatched responses with request id -1, and cancel-requests responses, are not
			// logged. All unmatched responses still reach the dispatcher through processEvent.
			boolean nonEmptyConsumException = false;
			if (anEvent.getId() == nEventFactory.QUEUE_POP) {
				nPopQueue pop = (nPopQueue) anEvent;
				if (pop.hasEvents()) {
					nonEmptyConsumException = true;
				}
			} else if (anEvent.getId() == nEventFactory.CHANNEL_ITERATE) {
				nChannelIterate iterate = (nChannelIterate) anEvent;
				if (iterate.hasEvents()) {
					nonEmptyConsumException = true;
				}
			}

			if (nonEmptyConsumException) {
				Constants.logger.error("Ignoring non-empty consumer response to nChannelIterate/nPopQueue with request ID: "
						+ anEvent.getRequestId());
			} else if (Constants.logger.isWarningEnabled()) {
				Constants.logger.warn(" Ignoring response to synchronous event with req id " + anEvent.getRequestId() + " evt=" + anEvent + " Session: "
						+ myConnectionManager.getClientAllocatedSessionID() + " SessionID "
						+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()));
			}
		}

		return false;
	}

	/**
	 * Releases every outstanding request and empties the map. A paused session marks entries
	 * paused, so writers get nSessionPausedException; otherwise entries are cleared and writers
	 * get nSessionNotConnectedException.
	 */
	void releaseRequests() 
	{
		synchronized (myEventHash) {
			for (nRequestResponseContainer container : myEventHash.values()) {
					clearOrPauseContainer(container);
			}
			myEventHash.clear();
		}
	}
	
	/**
	 * Releases only the requests whose event the matcher accepts. A null matcher is rejected
	 * before the lock is taken.
	 */
	void releaseRequests(Predicate<nEvent> aMatcher)
	{
		if (aMatcher == null) throw new IllegalArgumentException("Matcher must not be null");
		
		synchronized (myEventHash) {
			Iterator<nRequestResponseContainer> iter = myEventHash.iterator();
			
			while (iter.hasNext()) {
				nRequestResponseContainer requestContainer = iter.next();
				
				if (aMatcher.test(requestContainer.getRequest())) {
					clearOrPauseContainer(requestContainer);
					// Removing through the iterator keeps the traversal valid while the map
					// shrinks.
					iter.remove();
				}
			}
		}
	}
	
	private void clearOrPauseContainer(nRequestResponseContainer requestContainer) {
		if (myConnectionManager.isPaused()) requestContainer.paused();
		else requestContainer.clear();
	}
	
	/**
	 * Clears every entry whose waiting thread has this name, all of them when names repeat.
	 * Entries are cleared even when the session is paused, though writeEvent checks the session's
	 * pause state before the cleared flag.
	 */
	void unblockThread(String threadName) 
	{
		synchronized (myEventHash) {
			for (Iterator<nRequestResponseContainer> iter = myEventHash.iterator(); iter.hasNext();) {
				nRequestResponseContainer container = iter.next();
				if (container.getThread().getName().equals(threadName)) {
					container.clear();
					iter.remove();
				}
			}
		}
	}

}
