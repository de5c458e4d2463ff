/*
 * Holds one delivered event and carries out its acknowledgement or rollback. The channel, durable,
 * queue reader and unacked-event manager are set through the protected setters, and ack or
 * rollback does nothing until a channel is set. The setters for channel, durable and manager also
 * copy their values into helperAttributes, which AckRollbackHelper reads on every send. Every ack
 * and rollback overload ends in doCommitOrRollback. That method takes the queue path through
 * nQueueTransactionReader or the durable path through AckRollbackHelper, depending on the channel
 * type. It retries the durable path while the session is paused or the request times out. The tag
 * is resolved lazily from bytes or a property and cached after the first lookup.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueTransactionReader;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

/**
 * Event delivered to a consumer: tag, data, properties and the means to
 * acknowledge or roll it back.
 */
public class nConsumeEvent {
	private static final String CLASS_NAME = nConsumeEvent.class.getSimpleName();
	/**
	 * Property key that getEventTag reads as a fallback tag when neither a tag string nor tag
	 * bytes were supplied.
	 */
	private static final String sMatrixTag = "com.zalvavio.matrix.conduits.tag";
	private nHeader myHeader = null;
	private long eventID;
	private String eventTag = null;
	private byte[] eventTagBytes = null;
	private byte[] eventData = null;
	private nEventProperties myProperties = null;
	private long myTTL = 0L;
	private boolean myPersist = true;
	/**
	 * Set after a successful ack or rollback send. Once it is true, a later ack sends nothing and
	 * returns normally, while a rollback still sends.
	 */
	private boolean hasAcked = false;
	private byte[] mySignature = null;
	private boolean isTransient = false;
	/**
	 * Stops getEventTag from repeating its lookup. Once it is set, a null tag stays null even if
	 * properties are set afterwards.
	 */
	private boolean hasCheckedForTag = false;
	private nUnAckedEventManager myUnackedEventManager = null;
	private boolean multicastDelivered;
	private nDurable myDurable = null;
	private boolean isEndOfChannel = true;
	private nChannelImpl myChannel = null;
	private nQueueReader reader;
	/**
	 * Shared settings for every AckRollbackHelper send. Channel, durable and manager are copied in
	 * by their setters, and doCommitOrRollback sets the synchronous and individual flags on each
	 * call.
	 */
	private final AckRollbackHelper.HelperAttributes helperAttributes = new AckRollbackHelper.HelperAttributes();
	private final AckRollbackHelper ackRollbackHelper = new AckRollbackHelper();

	public nConsumeEvent(byte[] eventTagBytes, byte[] eventData) {
		this.eventTagBytes = eventTagBytes;
		this.eventData = eventData;
	}

	public nConsumeEvent(String eventTag, byte[] eventData) {
		this.eventTag = eventTag;
		this.eventData = eventData;
	}

	public nConsumeEvent(String eventTag, nEventProperties myProperties,
			byte[] eventData) {
		this.eventTag = eventTag;
		this.eventData = eventData;
		this.myProperties = myProperties;
	}

	public void setHeader(nHeader myHeader) {
		this.myHeader = myHeader;
	}

	public nHeader getHeader() {
		return myHeader;
	}

	public boolean isTransient() {
		return isTransient;
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public nEventProperties getProperties() {
		return myProperties;
	}

	public void setProperties(nEventProperties myProperties) {
		this.myProperties = myProperties;
	}

	public long getEventID() {
		return eventID;
	}

	/**
	 * Resolves the tag in this order: the constructor's string, then the tag bytes decoded by
	 * fStringByteConverter, then the sMatrixTag property. Example: an event built with bytes only
	 * converts and caches them on the first call, while one built with a string returns it without
	 * any lookup.
	 */
	public String getEventTag() {
		if ((!(hasCheckedForTag)) && (eventTag == null)) {
			if (eventTagBytes != null) {
				eventTag = fStringByteConverter.convert(eventTagBytes);
				hasCheckedForTag = true;
				return eventTag;
			}
			// The property fallback runs under the event's monitor; the bytes branch above returns
			// before reaching it.
			synchronized (this) {
				if ((getProperties() != null)
						&& (getProperties().getString(sMatrixTag) != null)
						&& (eventTagBytes == null)) {
					eventTag = getProperties().getString(sMatrixTag);
				}
				hasCheckedForTag = true;
			}
		}

		return eventTag;
	}

	public byte[] getEventData() {
		return eventData;
	}

	public long getTTL() {
		return myTTL;
	}

	public void setTTL(long myTTL) {
		this.myTTL = myTTL;
	}

	public boolean isPersistant() {
		return myPersist;
	}

	public void setPersistant(boolean myPersist) {
		this.myPersist = myPersist;
	}

	/**
	 * A timeout of 0 becomes a single attempt in doCommitOrRollback, so a paused session or a
	 * request timeout is thrown at once.
	 */
	public void ack(boolean isSynchronous, boolean ackPrevious)
			throws Exception {
		ack(0L, isSynchronous, ackPrevious);
	}

	public void ack(boolean isSynchronous) throws Exception {
		ack(0L, isSynchronous, true);
	}

	public void ack(long timeout, boolean isSynchronous, boolean ackPrevious)
			throws Exception {
		// The trace text, including the event summary, is built only when tracing is enabled.
		if ((myChannel != null) && myChannel.getTraceLogger().isTraceEnabled()) {
			myChannel.getTraceLogger().trace(
					"nConsumeEvent ack invoked. timeout=" + timeout
							+ ", isSynchronous=" + isSynchronous
							+ ", ackPrevious=" + ackPrevious + ", nConsumeEvent={"
							+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(this) + "}", CLASS_NAME);

		}
		// This is a commit. ackPrevious becomes isPrevious, which selects the IDs the unacked
		// manager returns and whether the send is marked individual.
		doCommitOrRollback(true, timeout, isSynchronous, ackPrevious);
	}

	/**
	 * Synchronous ack with ackPrevious true; between retries, doCommitOrRollback adds
	 * nConstants.getPushWaitLimit() to its waited total.
	 */
	public void ack(long timeout) throws Exception {
		ack(timeout, true, true);
	}

	/**
	 * individualRollback false here means isPrevious is true in doCommitOrRollback.
	 */
	public void rollback(boolean isSynchronous) throws Exception {
		rollback(0L, isSynchronous, false);
	}

	public void rollback(boolean isSynchronous, boolean individualRollback)
			throws Exception {
		rollback(0L, isSynchronous, individualRollback);
	}

	public void rollback(long timeout, boolean isSynchronous,
			boolean individualRollback) throws Exception {
		if ((myChannel != null) && myChannel.getTraceLogger().isTraceEnabled()) {
			myChannel.getTraceLogger().trace(
					"nConsumeEvent rollback invoked. timeout=" + timeout
							+ ", isSynchronous=" + isSynchronous
							+ ", individualRollback=" + individualRollback
							+ ", thisEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(this) + "}", CLASS_NAME);

		}
		// isPrevious is the inverse of individualRollback. The queue path inverts it again, so
		// nQueueTransactionReader.rollback receives individualRollback unchanged.
		doCommitOrRollback(false, timeout, isSynchronous, !individualRollback);
	}

	/**
	 * Without an unacked manager, only this event's ID is returned. The empty-array check in
	 * doCommitOrRollback can therefore only fire when the manager returns none.
	 */
	private long[] getUnAckedEvents(long eventId, boolean isPrevious) {
		if (myUnackedEventManager != null) {
			return myUnackedEventManager.getEIDs(eventId, isPrevious);
		}
		return new long[] { eventId };
	}

	private void commitAckedEvents(long[] eventIds) {
		if (myUnackedEventManager != null) {
			myUnackedEventManager.commit(eventIds);
		}
	}

	private long[] getEventsToRollback(long eventId, boolean isPrevious) {
		if (myUnackedEventManager != null) {
			return myUnackedEventManager.getEIDsToRollback(eventId, isPrevious);
		}
		return new long[] { eventId };
	}

	private void commitRollBackEvents(long[] eventIds) {
		if (myUnackedEventManager != null) {
			for (long eventId : eventIds) {
				myUnackedEventManager.rollback(eventId, false);
			}
		}
	}

	/**
	 * Does nothing without a channel. A queue channel is handled by the reader when it is an
	 * nQueueTransactionReader; otherwise the method returns without any action. A topic channel
	 * needs a durable, and its sends are retried on a paused session or a request timeout.
	 */
	private void doCommitOrRollback(boolean isCommit, long timeout,
			boolean isSynchronous, boolean isPrevious)
			throws nIllegalArgumentException,
			com.zalvavio.nirvana.client.nIllegalArgumentException,
			nIllegalStateException, nSessionNotConnectedException,
			nRequestTimedOutException, nSessionPausedException {
		if (myChannel == null) {
			return;
		}
		if (myChannel.isQueue()) {
			if (reader instanceof nQueueTransactionReader) {
				nQueueTransactionReader reader = (nQueueTransactionReader) this.reader;
				if (isCommit) {
					reader.commit(getEventID(), isPrevious);
				} else {
					reader.rollback(getEventID(), !isPrevious);
				}
			}

			return;
		}

		if (myDurable == null) {
			return;
		}
		boolean completed = false;
		long waited = 0L;
		// A negative timeout becomes Long.MAX_VALUE, so the retries have no practical bound. A
		// timeout of zero becomes 1, which the catch below treats as "try once and rethrow".
		if (timeout < 0L) {
			timeout = 9223372036854775807L;
		}
		if (timeout == 0L) {
			timeout = 1;
		}
		helperAttributes.setSynchronous(isSynchronous);
		// Example with a timeout of 2500 and a wait limit of 1000: attempts run at waited 0, 1000
		// and 2000. After the third failure waited is 3000, the loop ends and a timeout exception
		// is thrown.
		while ((!(completed)) && (waited < timeout)) {
			try {
				// The send is individual whenever an unacked manager exists; without one, it is
				// individual only when previous events are not included.
				boolean individual = (myUnackedEventManager != null)
						|| ((myUnackedEventManager == null) && (!(isPrevious)));
				helperAttributes.setIndividual(individual);
				if (isCommit) {
					// A repeated ack after a successful one sends nothing and still counts as
					// completed.
					if (!(hasAcked)) {
						long[] unAckedEvents = getUnAckedEvents(eventID,
								isPrevious);
						// nIllegalArgumentException is not among the caught types, so it ends the
						// call without a retry.
						if (unAckedEvents.length == 0) {
							throw new nIllegalArgumentException(
									"Invalid EID or EID already acked");
						}
						ackRollbackHelper.sendChannelAck(unAckedEvents, helperAttributes);
						hasAcked = true;
					}
				} else {
					long[] eventsToRollback = getEventsToRollback(eventID,
							isPrevious);
					if (eventsToRollback.length == 0) {
						throw new nIllegalArgumentException(
								"Invalid EID or EID already rolled back");
					}
					ackRollbackHelper.sendChannelRollback(eventsToRollback, helperAttributes);
					// Marks the event as handled, so a later ack sends nothing.
					hasAcked = true;
				}
				completed = true;
			} catch (nSessionPausedException | nRequestTimedOutException e) {
				// A timeout of 1, whether passed by the caller or converted from 0, means no
				// retry.
				if (timeout == 1L)
					throw e;
				synchronized (this) {
					try {
						// Waits on the event's own monitor; waited advances only after wait
						// returns normally.
						wait(nConstants.getPushWaitLimit());
						waited += nConstants.getPushWaitLimit();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
		// Reached without completion only when the waited total has reached the timeout.
		if ((!(completed)) && (waited >= timeout))
			if (isCommit)
				throw new nRequestTimedOutException(
						"Failed to commit eid " + eventID
								+ " before timeout " + timeout);
			else
				throw new nRequestTimedOutException(
						"Failed to rollback eid " + eventID
								+ " before timeout " + timeout);
	}

	public boolean isEndOfChannel() {
		return isEndOfChannel;
	}

	protected nChannelImpl getChannel() {
		return myChannel;
	}

	/**
	 * Also copied into helperAttributes, so helper sends use the same channel.
	 */
	protected void setChannel(nChannelImpl myChannel) {
		this.myChannel = myChannel;
		helperAttributes.setChannel(myChannel);
	}

	protected void setDurable(nDurable myDurable) {
		this.myDurable = myDurable;
		helperAttributes.setDurable(myDurable);
	}
	
	/**
	 * Not copied into helperAttributes; only the queue path reads the reader.
	 */
	protected void setQueueReader(nQueueReader reader) {
		this.reader = reader;
	}

	/**
	 * Returns -1 when no durable is set.
	 */
	protected long getNamedId() {
		return ((this.myDurable == null) ? -1L : this.myDurable.getID());
	}

	protected void setEndOfChannel(boolean isEndOfChannel) {
		this.isEndOfChannel = isEndOfChannel;
	}

	public void setEventID(long eventID) {
		this.eventID = eventID;
	}

	protected void setUnAckedEventManager(
			nUnAckedEventManager myUnackedEventManager) {
		this.myUnackedEventManager = myUnackedEventManager;
		helperAttributes.setUnAckedEventManager(myUnackedEventManager);
	}

	public boolean isMulticastDelivered() {
		return multicastDelivered;
	}

	public void multicastDelivered(boolean multicastDelivered) {
		this.multicastDelivered = multicastDelivered;
	}

}
