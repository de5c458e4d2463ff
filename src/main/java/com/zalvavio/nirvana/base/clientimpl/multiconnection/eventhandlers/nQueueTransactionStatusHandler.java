/*
 * Applies a queue transaction commit or rollback across the hidden connections. The outbound side
 * just wraps the event, and the inbound side takes one of three paths. With an EID sequence, each
 * EID's StoreGroup mapping is released and that single hidden event is committed or rolled back on
 * its channel. With an EID of zero or less, all mappings are cleared and every connected hidden
 * store commits or rolls back up to that EID. With a positive EID, every mapping at or below it is
 * released and each connection acts up to its own hidden identifier. The first error kept becomes
 * an nExceptionEvent; otherwise the original event is returned.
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
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nQueueTransactionStatusHandler extends EventHandler {
	private final nStoreManagerImpl storeManager;

	nQueueTransactionStatusHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.QUEUE_TRANSACTION,eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nQueueTransactionStatus) event);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent) {
		nQueueTransactionStatus originalEvent = (nQueueTransactionStatus) outgoingEvent.getOriginalEvent();
		StoreGroup storeGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());

		// The trace string is built only when trace logging is enabled.
		if (storeGroup.getPublicStore().getTraceLogger().isTraceEnabled()) {
			String traceInfo = "HS> Sending nQueueTransactionStatus event." +
						" isCommit=" + originalEvent.isCommitted() +
						", isAckIndividual=" + originalEvent.isAckIndividual() +
						", nameId=" + originalEvent.getNameId();

			// With commitEidSeq set the whole EID sequence is logged, otherwise the single EID.
			if (originalEvent.commitEidSeq()) {
				traceInfo += ", " + ClientEventTraceLoggerContext.eidFormat(originalEvent.getEIDSequence());
			} else {
				traceInfo += ", " + ClientEventTraceLoggerContext.eidFormat(originalEvent.getEid());
			}
			traceInfo += ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden());
			storeGroup.getPublicStore().getTraceLogger().trace(traceInfo, nQueueTransactionStatusHandler.class.getSimpleName());
		}

		nBaseClientException exception = null;
		if (originalEvent.commitEidSeq()) {
			long[] eids = originalEvent.getEIDSequence();
			for (long eid : eids) {
				try {
					// The grouping names the hidden channel and the hidden event identifier for
					// this EID; a null grouping is skipped.
					StoreGroup.EventGrouping eventGrouping = storeGroup.getAndReleaseEvent(eid);
					if (eventGrouping != null) {
						if (originalEvent.isCommitted()) {
							// A one-element array limits the commit to this one hidden event on
							// that channel.
							eventGrouping.getEventChannel().commitOnlyTheseEvents(originalEvent.getReaderUniqueID(), new long[] {eventGrouping.getHiddenEventIdentifier()});
						} else {
							eventGrouping.getEventChannel().rollbackOnlyTheseEvents(originalEvent.getReaderUniqueID(),new long[] {eventGrouping.getHiddenEventIdentifier()});
						}
					}
				} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException | nIllegalStateException e) {
					HSLogger.println(fLogLevel.FATAL, "Exception while processing event: " +
							originalEvent.getClass().getName() + " commitEidSeq: " +
							originalEvent.commitEidSeq() + " exception message: " + e.getMessage(), e);
					exception = e;
					// In this path the first failure ends the loop, so later EIDs in the sequence
					// are not processed.
					break;
				}
			}
		} else if (originalEvent.getEid() <= 0) {
			// Mappings are cleared before the per-connection calls, so they are gone even if a
			// call fails.
			storeGroup.clearEventMappings();
			// Connection i pairs with hidden store slot i; disconnected connections and null slots
			// are skipped.
			for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
				if (eventProcessor.getClientConnectionsHidden().get(i).isConnected()) {
					nAbstractChannel store = storeGroup.getHiddenStoreList()[i];
					if (store != null) {
						try {
							if (originalEvent.isCommitted()) {
								// The caller's EID is passed unchanged to every hidden store here,
								// while the positive-EID branch uses each connection's hidden
								// identifier.
								storeManager.getStoreManagerHelper().getBaseChannel(store).commitAllEventsUpToAndIncluding(originalEvent.getReaderUniqueID(),originalEvent.getEid());
							} else {
								storeManager.getStoreManagerHelper().getBaseChannel(store).rollbackAllEventsUpToAndIncluding(originalEvent.getReaderUniqueID(), originalEvent.getEid());
							}
						} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException | nIllegalStateException e) {
							HSLogger.println(fLogLevel.FATAL, "Exception while processing event: " + 
									originalEvent.getClass().getName() + " commitEidSeq: " + 
									originalEvent.commitEidSeq() + " exception message: " + e.getMessage(), e);
							// Unlike the EID-sequence path, a failure does not stop the loop: the
							// remaining connections are still processed and only the first
							// exception is kept.
							if (exception == null) {
								exception = e;
							}
						}
					}
				}
			}
		} else {
			// Entries are read by connection index; a null array or a null entry means nothing is
			// acted on for that connection.
			StoreGroup.EventGrouping[] eventGroupings = storeGroup.getAndReleaseEventEqualAndLesser(originalEvent.getEid());
			if (eventGroupings != null) {
				for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
					if (eventGroupings[i] != null) {
						try {
							if (originalEvent.isCommitted()) {
								// Acts up to the hidden identifier recorded for this connection,
								// not the caller's EID.
								eventGroupings[i].getEventChannel().commitAllEventsUpToAndIncluding(originalEvent.getReaderUniqueID(),eventGroupings[i].getHiddenEventIdentifier());
							} else {
								eventGroupings[i].getEventChannel().rollbackAllEventsUpToAndIncluding(originalEvent.getReaderUniqueID(),eventGroupings[i].getHiddenEventIdentifier());
							}
						} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException | nIllegalStateException e) {
							HSLogger.println(fLogLevel.FATAL, "Exception while processing event: " +
									originalEvent.getClass().getName() + " commitEidSeq: " +
									originalEvent.commitEidSeq() + " exception message: " + e.getMessage(),e);
							if (exception == null) {
								exception = e;
							}
						}
					}
				}
			}
		}

		//Forward any exceptions to the caller.
		if(exception != null) {
			// The id comes from the kept exception, and the message repeats the event class and
			// the commitEidSeq flag.
			nExceptionEvent returnEvent = new nExceptionEvent(exception.getID(), "Exception while processing event: " +
					originalEvent.getClass().getName() + " commitEidSeq: " +
					originalEvent.commitEidSeq() + " exception message: " + exception.getMessage(), true);
			return returnEvent;
		}

		// On success the original transaction event is returned.
		return outgoingEvent.getOriginalEvent();
	}
}
