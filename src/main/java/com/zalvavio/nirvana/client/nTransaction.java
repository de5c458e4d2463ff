package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;

import java.util.Collections;
import java.util.Date;

/**
 * nTransaction encapsulates all aspects of a transaction. Non-XA transactions
 * keep the published events on the client and send them to the server together
 * with the commit request.
 */
@SuppressWarnings("rawtypes")
public class nTransaction {
	private final static String CLASS_NAME = nTransaction.class.getSimpleName();
	private final long myTimeout;
	private final nTransactionAttributes myAttributes;
	private final nAbstractChannel myChannel;

	private long myTXId;
	private Vector<nPublished> myPublishStorage = null;
	private boolean hasPublished = false;
	private boolean hasCommitted = false;
	private boolean hasAborted = false;
	private long myStartEID = 0;
	private long myEndEID = 0;
	private final boolean isTransactionXA;
	private final ClientConnectionManager myConnectionManager;

	protected nTransaction(nTransactionAttributes pAttributes, boolean pIsTxXA) {
		this(pAttributes, -1, pIsTxXA);
	}
	
	protected nTransaction(nTransactionAttributes pAttributes) {
		this(pAttributes, -1, false);
	}

	protected nTransaction(nTransactionAttributes pAttributes, long pTXId) {
		this(pAttributes, pTXId, false);
	}

	/**
	 * 
	 * @param pAttributes attributes for the transaction to be set
	 * @param pTXId the transaction id. if greater than -1, the transaction is assumed to be already started
	 * @param pIsTxXA if this transaction is an XA transaction or not 
	 */
	private nTransaction(nTransactionAttributes pAttributes, long pTXId, boolean pIsTxXA) {
		isTransactionXA = pIsTxXA;
		myAttributes = pAttributes;
		myChannel = pAttributes.getChannel();
		myConnectionManager = myChannel.getConnectionManager();
		myTimeout = pAttributes.getTimeout();

		if (pTXId <= -1) {
			hasPublished = false;
			myTXId = -1;
		} else {
			hasPublished = true;
			myTXId = pTXId;
		}
	}

	/**
	 * Retrieves the first event eid that was issued by the server when this
	 * transaction was committed
	 * 
	 * @return the event id of the first event published in this transaction
	 * @throws nTransactionNotCommittedException if the tx has not been committed
	 */
	public long getStartEID() throws nTransactionNotCommittedException {
		// The EIDs are only set from an nTXCommit reply. If the commit is learned through
		// isCommitted(true) instead, for example after a retry, this passes but both EIDs stay 0.
		if (!hasCommitted) {
			throw new nTransactionNotCommittedException();
		}
		return myStartEID;

	}

	/**
	 * Retrieves the last event eid that was issued by the server when this
	 * transaction was committed
	 * 
	 * @return the event id of the last event published in this transaction
	 * @throws nTransactionNotCommittedException if the tx has not been committed
	 */
	public long getEndEID() throws nTransactionNotCommittedException {
		if (!hasCommitted) {
			throw new nTransactionNotCommittedException();
		}
		return myEndEID;
	}

	/**
	 * Retrieves the unique transaction ID that is used to tie events together
	 * 
	 * @return the transaction ID of this transaction
	 */
	public long getTXID() {
		// This uses the sending variant, so calling it on a fresh transaction allocates an id and
		// sends an empty publish request to the server. If allocation itself fails, the fallback
		// still returns -1.
		try {
			return getTransactionID();
		} catch (nSessionNotConnectedException e) {
			return myTXId;
		} catch (nSessionPausedException e) {
			return myTXId;
		}
	}

	private long getTransactionID() throws nSessionNotConnectedException, nSessionPausedException {
		return getTransactionID(true);
	}

	/**
	 * The id is allocated once under the lock. The creation request is sent outside it, and only
	 * by the thread that did the allocation. With false the id is reserved but nothing is sent,
	 * for callers whose next message carries the id anyway.
	 */
	private long getTransactionID(boolean pSendTransactionCreation) throws nSessionNotConnectedException, nSessionPausedException {
		boolean isTXCreated = false;
		synchronized (this) {
			if (myTXId == -1) {
				myTXId = myConnectionManager.allocateTransactionID(myChannel);
				isTXCreated = true;
			}
		}

		if (isTXCreated && pSendTransactionCreation) {
			nTXPublishRequest aPub = new nTXPublishRequest(myChannel.getBaseAttributes().getUniqueId(), myTXId, new Vector<nPublished>(), myAttributes
							.getTTL());
			try {
				this.myChannel.getBaseChannel().writeEvent(aPub);
			} catch (nRequestTimedOutException e) {
				//ignore for now
			}
		}
		return myTXId;
	}

	/**
	 * Returns the attributes used to create the transaction
	 * 
	 * @return the attributes used to create the transaction
	 */
	public nTransactionAttributes getAttributes() {
		return myAttributes;
	}

	/**
	 * Request to the server if this transaction has actually been aborted
	 * yet.
	 * <p>
	 * 
	 * This method should only be used when a commit request is made and a
	 * timeout or network exception occurs. At this point the commit request
	 * might be delayed at the server or lost all together. This method can be
	 * used to determine the status of the transaction at the server.
	 * </p>
	 * 
	 * @return true if its aborted, false otherwise
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nTransactionIncompleteException if the transaction isnt complete
	 */
	public boolean isAborted() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
						nTransactionIncompleteException {
		return isAborted(false);
	}

	/**
	 * Request to the server if this transaction has actually been aborted yet.
	 * <p>
	 * 
	 * This method should only be used when a commit request is made and a
	 * timeout or network exception occurs. At this point the commit request
	 * might be delayed at the server or lost all together. This method can be
	 * used to determine the status of the transaction at the server.
	 * </p>
	 * 
	 * @param pForceRecheck setting this to true will force an outcall. If it is false and we already know if it has aborted it wont outcall
	 * @return true if its aborted, false otherwise
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nTransactionIncompleteException if the transaction isnt complete
	 */
	public boolean isAborted(boolean pForceRecheck) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
						nTransactionIncompleteException {
		try {
			// An unknown id is not an error here; the cached flag is reported, which is false
			// unless an abort was already seen.
			checkTransactionsState(pForceRecheck);
		} catch (nUnknownTransactionIdException e) {
			// unknown transaction id: report the currently known state
		}

		return hasAborted;
	}

	/**
	 * Request to the server if this transaction has actually been committed
	 * yet.
	 * <p>
	 * 
	 * This method should only be used when a commit request is made and a
	 * timeout or network exception occurs. At this point the commit request
	 * might be delayed at the server or lost all together. This method can be
	 * used to determine the status of the transaction at the server.
	 * </p>
	 * 
	 * @return true if its committed, false otherwise
	 * @throws nTransactionIncompleteException if the transaction isnt complete
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nUnknownTransactionIdException if the txid is unknown
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 */
	public boolean isCommitted() throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException,
						nRequestTimedOutException, nTransactionIncompleteException {
		return isCommitted(false);
	}

	/**
	 * Request to the server if this transaction has actually been committed
	 * yet.
	 * <p>
	 * 
	 * This method should only be used when a commit request is made and a
	 * timeout or network exception occurs. At this point the commit request
	 * might be delayed at the server or lost all together. This method can be
	 * used to determine the status of the transaction at the server.
	 * </p>
	 * 
	 * @param pForceRecheck setting this to true will force an outcall. If it is
	 *        false and we already know if it has committed it wont outcall
	 * 
	 * @return true if its committed, false otherwise
	 * @throws nTransactionIncompleteException if the transaction isnt complete
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nUnknownTransactionIdException if the txid is unknown
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 */
	public boolean isCommitted(boolean pForceRecheck) throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException,
						nRequestTimedOutException, nTransactionIncompleteException {
		checkTransactionsState(pForceRecheck);
		return hasCommitted;
	}

	private void checkTransactionsState(boolean pForceRecheck) throws nTransactionIncompleteException,
						nUnknownTransactionIdException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException {
		// Without a forced recheck a known final state is returned from cache. A transaction that
		// has never reached the server, or still holds buffered events, has no server state to ask
		// about, so it fails as incomplete.
		if (!pForceRecheck) {
			if (hasCommitted)
				return;
			if (hasAborted)
				return;

			if (!hasPublished || (myPublishStorage != null)) {
				throw new nTransactionIncompleteException("The transaction has not been constructed with the server " + getTXID());
			}
		}

		nEvent aEvt = this.myChannel.getBaseChannel().writeEvent(new nTXIsCommitted(getTransactionID()));
		if (aEvt instanceof nTXIsCommitted) {
			nTXIsCommitted aRet = (nTXIsCommitted) aEvt;
			// A key of 0 in the reply means the server does not recognise this id. Any reply that
			// is not nTXIsCommitted leaves both flags unchanged.
			if (aRet.getKey() == 0) {
				throw new nUnknownTransactionIdException();
			}
			this.hasCommitted = aRet.isCommitted();
			this.hasAborted = aRet.isAborted();

		}
	}

	/**
	 * Adds a <code>nConsumeEvent</code> to this transaction which will be 
	 * atomically applied when the transaction is committed
	 * 
	 * @param pEvent The nEvent to add to the transaction
	 * @throws nSessionNotConnectedException when the Channel is not attached to
	 *         the server.
	 * @throws nSessionPausedException when the Channel is paused
	 * @throws nTransactionAlreadyCommittedException when attempting to publish to
	 *         a previously committed transaction.
	 * @throws nSecurityException if the user doesnt have publish rights
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void push(nConsumeEvent pEvent) throws nSessionNotConnectedException, nSessionPausedException, nTransactionAlreadyCommittedException,
						nSecurityException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		publish(pEvent);
	}

	/**
	 * Adds a <code>nConsumeEvent</code> to this transaction which will be 
	 * atomically applied when the transaction is committed
	 * 
	 * @param pEventToAdd The nEvent to add to the transaction
	 * @throws nSessionNotConnectedException when the Channel is not attached to
	 *         the server.
	 * @throws nSessionPausedException when the Channel is paused
	 * @throws nTransactionAlreadyCommittedException when attempting to publish to
	 *         a previously committed transaction.
	 * @throws nSecurityException if the user doesnt have publish rights
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void publish(nConsumeEvent pEventToAdd) throws nSessionNotConnectedException,
						nSessionPausedException, nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		// A one-element vector is never empty, so the no-events exception cannot arise from this
		// overload.
		Vector aEventsArray = new Vector();
		aEventsArray.addElement(pEventToAdd);
		try{
			publish(aEventsArray);
		}catch(nTransactionNoEventsException wontHappen){}
	}

	/**
	 * Adds a Vector of <code>nConsumeEvent</code>s to this transaction 
	 * which will be atomically applied when the transaction is committed
	 * 
	 * @param pEventsToAdd a vector of (nConsumeEvent) 
	 * @throws nSessionNotConnectedException when the Channel is not attached to
	 *         the server.
	 * @throws nSessionPausedException when the Channel is paused
	 * @throws nTransactionAlreadyCommittedException when attempting to publish to
	 *         a previously committed transaction.
	 * @throws nTransactionNoEventsException if the vector contains no events
	 * @throws nSecurityException if the user doesnt have publish rights
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void publish(java.util.Vector pEventsToAdd) throws nSessionNotConnectedException, nTransactionAlreadyCommittedException,
						nTransactionNoEventsException, nSecurityException, nSessionPausedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		if (hasCommitted)
			throw new nTransactionAlreadyCommittedException(" tx id " + getTransactionID());
		if (hasAborted)
			throw new nTransactionAlreadyAbortedException(" tx id " + getTransactionID());
		checkIfStoreIsInvalid();
		if (pEventsToAdd.size()==0){
			throw new nTransactionNoEventsException();
		}
		// The checks above run in order: committed, aborted, obsolete channel, then empty. An
		// obsolete channel therefore reports aborted even for an empty vector.
		final long aChannelUniqueId = this.myChannel.getBaseAttributes().getUniqueId();
		// Non-XA events are only converted and buffered here; nothing reaches the server until
		// commit. hasPublished stays false, and the non-null store is what lets commit proceed.
		if (!isTransactionXA) {
			if (myPublishStorage == null) 
				myPublishStorage = new Vector<nPublished>();
			// Each element is cast to nConsumeEvent, so any other type fails with
			// ClassCastException. Events converted before a failing one stay in the store.
			for (nConsumeEvent aEvent : (java.util.Vector<nConsumeEvent>) pEventsToAdd) {
				final nPublished aEvt = convertPublishEvent(aEvent);
				myPublishStorage.add(aEvt);
				
				if(myChannel.getTraceLogger().isInfoEnabled()) {
					myChannel.getTraceLogger().info(
							"Publish request. nPublished={" + ClientEventTraceLoggerContext.addPubEventTraceInfo(aEvt) + "}" + 
							ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
				}
			}
			return;
		}
		// For XA the flag is set before sending, so even a request lost to a swallowed timeout
		// counts as started for commit and abort.
		hasPublished = true;
		Vector<nPublished> aPubEvents = myPublishStorage;
		myPublishStorage = null;
		
		if(aPubEvents == null)
			aPubEvents = new Vector<nPublished>();
		
		// No separate creation request is needed because the publish request below carries the id.
		final long aTXID = this.getTransactionID(false); //Don't send transaction creation request
		for (int x = 0; x < pEventsToAdd.size(); x++) {
			nConsumeEvent aEvent = (nConsumeEvent) pEventsToAdd.elementAt(x);
			final nPublished aEvt = convertPublishEvent(aEvent);
			aPubEvents.add(aEvt);
			
			if(myChannel.getTraceLogger().isTraceEnabled()) {
				myChannel.getTraceLogger().trace(
						"XA> Publish request. nPublished={" + ClientEventTraceLoggerContext.addPubEventTraceInfo(aEvt) + "}" + 
						ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager) + ", transactionId=" + aTXID, CLASS_NAME);
			}
		}

		nTXPublishRequest aPub = new nTXPublishRequest(aChannelUniqueId, aTXID, aPubEvents, myAttributes.getTTL());
		try {
			this.myChannel.getBaseChannel().writeEvent(aPub);
		} catch (nRequestTimedOutException e) {
			//ignore for now
		}
	}


	private nPublished convertPublishEvent(nConsumeEvent pEventToAdd) throws nMaxBufferSizeExceededException, nSecurityException 
	{
		return nConsumeEventConverter.nConsumeEventToPublishRequest(pEventToAdd, myChannel.getBaseAttributes().getUniqueId(), myConnectionManager);
	}

	/**
	 * Aborts the transaction and clears any resources associated with it on the
	 * client and server
	 * 
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nChannelNotFoundException if the channel cannot be found on the server
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nSecurityException if the user doesnt have abort rights
	 * @throws nUnexpectedResponseException if an unexpected response is received from the server
	 * @throws nTransactionNotStartedException if nothing has been published in the tx
	 * @throws nTransactionNoSuchTXIDException if the server does not recognise the tx id
	 * @throws nTransactionAlreadyCommittedException if the tx has been committed
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void abort() throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException,
						nSecurityException, nUnexpectedResponseException, nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		commitOrAbortAndConfirm(false, myTimeout, -1);
	}

	/**
	 * Commits the transaction so that all new events are published and all acks
	 * are confirmed
	 * 
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nTransactionNotStartedException if nothing has been published in the tx
	 * @throws nUnexpectedResponseException if an unexpected response is received from the server
	 * @throws nChannelNotFoundException if the channel cannot be found on the server
	 * @throws nTransactionNoSuchTXIDException if the server does not recognise the tx id
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nSecurityException if the user doesnt have commit rights
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nTransactionAlreadyCommittedException if the tx has been committed
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void commit() throws nSessionNotConnectedException, nRequestTimedOutException,
						nTransactionNotStartedException, nUnexpectedResponseException,
						nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		commitOrAbortAndConfirm(true, myTimeout, -1);
	}

	/**
	 * Specifies a time to commit the transaction so that all new events are
	 * published and all acks are confirmed at the server. However the point at
	 * which the server commits the event is defined by the users local time
	 * 
	 * @param pFutureTimeToCommitTheTX Date Object
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nTransactionNotStartedException if nothing has been published in the tx
	 * @throws nUnexpectedResponseException if an unexpected response is received from the server
	 * @throws nChannelNotFoundException if the channel cannot be found on the server
	 * @throws nTransactionNoSuchTXIDException if the server does not recognise the tx id
	 * @throws nSecurityException if the user doesnt have commit rights
	 * @throws nTransactionAlreadyCommittedException if the tx has been committed
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void commit(Date pFutureTimeToCommitTheTX) throws nSessionNotConnectedException,
						nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException,
						nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		// The date is turned into a delay measured on the local clock. For example, a date 5000 ms
		// from now gives commit(5000). A date now or in the past gives a delay of 0 or less, which
		// commits immediately.
		Date aNow = new Date();

		commit(pFutureTimeToCommitTheTX.getTime() - aNow.getTime());
	}

	/**
	 * Specifies a time delta to commit the transaction so that all new events
	 * are published and all acks are confirmed at the server.
	 * <p>
	 * The value is the time from now after which the transaction should be
	 * committed by the server.
	 * </p>
	 * 
	 * @param pCommitTimeout the delay in milliseconds after which the
	 *        transaction should be committed
	 * @see nTransaction#commit()
	 * @throws nSessionNotConnectedException if we are diconnected from the server
	 * @throws nSessionPausedException if the transaction is paused
	 * @throws nRequestTimedOutException if the request times out
	 * @throws nTransactionNotStartedException if nothing has been published in the tx
	 * @throws nUnexpectedResponseException if an unexpected response is received from the server
	 * @throws nChannelNotFoundException if the channel cannot be found on the server
	 * @throws nTransactionNoSuchTXIDException if the server does not recognise the tx id
	 * @throws nSecurityException if the user doesnt have commit rights
	 * @throws nTransactionAlreadyCommittedException if the tx has been committed
	 * @throws nTransactionAlreadyAbortedException if the tx has been aborted
	 * @throws nMaxBufferSizeExceededException if the event size is too large to be published
	 */
	public void commit(long pCommitTimeout) throws nSessionNotConnectedException, nSessionPausedException,
						nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException,
						nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException {
		commitOrAbortAndConfirm(true, myTimeout, pCommitTimeout);
	}

	/**
	 * This method will commit or abort a transaction and will retry on
	 * network exception or asynchronous error e.g. <b>channel is full</b>
	 * <p>
	 * </p>
	 * If, on a retry, an exception is returned regarding the tx already being
	 * commited or aborted we stop retrying, since the user was trying to push
	 * this state onto the remote server.
	 * <p>
	 * In the event of some other unknown / security failure we will raise an
	 * exception
	 * </p>
	 * 
	 * @param pCommit boolean commit this transaction
	 * @param pTimeout If the commit / abort request is lost or the session is
	 *        lost, send the request again and wait this long. If this number is
	 *        less than zero the maximum possible delay is used.
	 * @param pCommitTimeout the delay in milliseconds after which the
	 *        transaction should be committed
	 * @see nTransaction#commit()
	 * @see nTransaction#abort()
	 * @throws nTransactionNotStartedException if you are commiting a transaction
	 *         which was not started properly using Transaction.push()
	 * @throws nUnexpectedResponseException if an asynchronous error occurs when
	 *         attempting to commit or abort the tx.
	 * @throws nSessionPausedException Commit and Abort events cannot be pushed
	 *         to a paused connection
	 * @throws nChannelNotFoundException the server cannot find the channel
	 *         referred in the commit event.
	 * @throws nTransactionNoSuchTXIDException the server cannot find the
	 *         transaction id which the client is providing
	 * @throws nSecurityException If the user does not have commit rights on
	 *         this Channel
	 * @throws nTransactionAlreadyCommittedException If you attempt to commit a
	 *         previously committed transaction
	 * @throws nTransactionAlreadyAbortedException If you attempt to commit a
	 *         previously aborted transaction
	 * @throws nSessionNotConnectedException if the session stays disconnected for
	 *         the duration of the timeout
	 * @throws nRequestTimedOutException if the request times out or the
	 *         transaction could not be confirmed before the timeout
	 */
	private void commitOrAbortAndConfirm(boolean pCommit, long pTimeout, long pCommitTimeout) throws nTransactionNotStartedException,
						nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException,
						nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nSessionNotConnectedException, nRequestTimedOutException {
		if (hasAborted) {
			throw new nTransactionAlreadyAbortedException(" tx id " + getTransactionID());
		}
		if (hasCommitted) {
			throw new nTransactionAlreadyCommittedException(" tx id " + getTransactionID());
		}
		checkIfStoreIsInvalid();
		if (!(hasPublished || myPublishStorage != null)) {
			// nothing has been published in this transaction
			throw new nTransactionNotStartedException();
		}

		boolean aTXStillInProgress = true;
		int aCycleCount = 0;
		long aTimeoutTime = 0;
		// A negative timeout means retry without a deadline. pTimeout is also set to MAX_VALUE so
		// the pTimeout == 0 checks below never fire for it.
		if (pTimeout < 0) {
			aTimeoutTime = Long.MAX_VALUE;
			pTimeout = Long.MAX_VALUE;
		} else {
			// we will try to deliver for this long
			aTimeoutTime = System.currentTimeMillis() + pTimeout;
		}

		// The aCycleCount == 0 term guarantees one attempt even when the deadline has already
		// passed, which is the only attempt when pTimeout is 0.
		while ((aTXStillInProgress && aTimeoutTime > System.currentTimeMillis()) || aCycleCount == 0) {
			checkIfStoreIsInvalid();
			try {
				// On a retry the server is asked first whether the earlier request already took
				// effect, so a commit that landed before the connection dropped is not sent twice.
				// Any error from that check is ignored and the request is sent again.
				if (aCycleCount > 0 ) {
					//if we've sent a request before 
					if(myChannel.getTraceLogger().isInfoEnabled()) {
						myChannel.getTraceLogger().info("Retrying transactional operation. retryCount=" + aCycleCount +
								", transactionId=" + myTXId + ", isCommit=" + pCommit + ", timeout=" + pTimeout + 
								", txDelay=" + pCommitTimeout, CLASS_NAME);
					}
					try {
						if (pCommit) {
							if (isCommitted(true)) {
								return;
							}
						} else if (isAborted(true)) {
							return;
						}
					} catch (Exception oi) {
					}
				}
				// Buffered events mean a non-XA transaction, whose events travel with the commit
				// in one message. Otherwise the events were already sent and only the commit is
				// needed.
				if (pCommit) {
					if (myPublishStorage != null)
						publishCommit(pCommitTimeout);
					else
						doCommit(pCommitTimeout);
				} else {
					doAbort();
				}
				aTXStillInProgress = false;
				break;
			} catch (nSessionNotConnectedException ex) {
				// reconnect needed
				aCycleCount++;
				if (aTimeoutTime <= System.currentTimeMillis()) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ ex);
					throw ex;
				}
				// With a zero timeout the caller wants exactly one attempt, so a disconnect fails
				// at once.
				if (pTimeout == 0) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ ex);
					throw ex;
				}

				// Need a small wait before we run a check
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}

				// Wait on this monitor in slices of the push wait limit until the connection is
				// back or the deadline passes. The loop then re-checks the deadline before trying
				// again.
				while (!myConnectionManager.isConnected() && aTimeoutTime > System.currentTimeMillis()) {
					synchronized (this) {
						try {
							this.wait(nConstants.getPushWaitLimit());
						} catch (InterruptedException e) {

						}
					}
				}
				// i dont trust anyone so lets let the connect sort itself out
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			} catch (nUnexpectedResponseException ex) {
				if (pTimeout == 0) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ ex);
					throw ex;
				}

				// must be channel full error
				if (ex.getMessage() != null && ex.getMessage().contains("Channel is full")) {

				} else {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ ex);
					throw ex;
				}

				synchronized (this) {
					try {
						this.wait(nConstants.getPushWaitLimit());
					} catch (InterruptedException e) {

					}
				}
				if (aTimeoutTime <= System.currentTimeMillis()) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ ex);
					throw ex;
				}

			} catch (nTransactionAlreadyCommittedException e) {
				// On the first attempt this is the caller's own error. On a retry it means the
				// earlier request already reached the server, so retrying stops.
				if (aCycleCount == 0) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ e);
					throw e;
				}
				aTXStillInProgress = false;
			} catch (nTransactionAlreadyAbortedException e) {
				if (aCycleCount == 0) {
					nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
										+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
										+ e);
					throw e;
				}
				aTXStillInProgress = false;
			} catch (nTransactionNotStartedException e) {
				nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
									+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
									+ e);
				throw e;
			} catch (nTransactionNoSuchTXIDException e) {
				nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
									+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
									+ e);
				throw e;
			} catch (nRequestTimedOutException ex) {
				nConstants.logger.trace("Session " + myConnectionManager.getClientAllocatedSessionID() + " SessionID "
									+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()) + " Tx ID " + myTXId + " Commit or abort failed "
									+ ex);
				throw ex;
			}
			aCycleCount++;
		}

		// The deadline passed with the request still unconfirmed, so the server is asked once
		// more. Only a timeout or a disconnect is rethrown as is; anything else becomes an
		// nUnexpectedResponseException.
		if (pTimeout != 0 && aTXStillInProgress) {
			// timeout must be reached, check if commited
			try {
				if (pCommit) {
					if (isCommitted(true)) {
						return;
					}
					throw new nRequestTimedOutException("TX id " + getTransactionID() + " failed to commit before timeout " + pTimeout);
				} else {
					if (isAborted(true)) {
						return;
					}
					throw new nRequestTimedOutException("TX id " + getTransactionID() + " failed to abort before timeout " + pTimeout);
				}
			} catch (nRequestTimedOutException e) {
				throw e;
			} catch (nSessionNotConnectedException e) {
				throw e;
			} catch (Exception e) {
				throw new nUnexpectedResponseException("TX id " + getTransactionID() + " could not commit / abort due to unknown error "
									+ e.getMessage(), e);
			}
		}

		// Leaving the loop without a known final state is reported as an error rather than treated
		// as success.
		if (!hasCommitted && !hasAborted) {
			throw new nUnexpectedResponseException("TX id " + getTransactionID() + " could not commit / abort due to unknown error ");
		}
	}

	/**
	 * This method actually posts the abort request the channel on the server...
	 * 
	 * @throws nRequestTimedOutException
	 * @throws nSecurityException
	 * @throws nSessionNotConnectedException
	 * @throws nUnexpectedResponseException
	 * @throws nChannelNotFoundException
	 * @throws nTransactionNoSuchTXIDException
	 * @throws nSessionPausedException
	 * 
	 */
	private void doAbort() throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException,
						nSecurityException, nUnexpectedResponseException, nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException {
		//have I published before?
		if (hasPublished || myPublishStorage != null) {
			// Passing true means that, if no id exists yet, one is allocated and an empty creation
			// request is sent before the abort.
			nTXAbort aCommit = new nTXAbort(myChannel.getBaseAttributes().getUniqueId(), getTransactionID(true), myAttributes.getTTL());
			
			if(myChannel.getTraceLogger().isInfoEnabled()) {
				myChannel.getTraceLogger().info("Aborting transaction. transactionId=" + myTXId + ", ttl=" + myAttributes.getTTL() +
						ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
			}
			nEvent aReply = this.myChannel.getBaseChannel().writeEvent(aCommit);
			if (aReply instanceof nTXAbort) {
				// A successful abort discards any buffered events so they can never be committed
				// later.
				myPublishStorage = null;
				hasCommitted = false;
				hasAborted = true;
				if(myChannel.getTraceLogger().isInfoEnabled()) {
					myChannel.getTraceLogger().info("Transaction abort succeeded. transactionId=" + myTXId + 
							ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
				}
				return;
			}

			// Each check throws if the reply matches its error type. The unexpected-event check
			// comes last and covers any other reply.
			try {
				nExceptionEventProcessor.checkSecurityException(aReply);
				nExceptionEventProcessor.checkChannelNotFound(aReply);
				nExceptionEventProcessor.checkTransactionNoSuchTXID(aReply);
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(aReply, "abort");
			} catch (Exception aEx) {
				if(myChannel.getTraceLogger().isWarnEnabled()) {
					myChannel.getTraceLogger().warn("Transaction abort failed. reason=" + aEx.getMessage() + 
							", transactionId=" + myTXId + ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
				}
				throw aEx;
			}
		} else {
			//we never did anything in this tx anyway..
			if (hasAborted) {
				if(myChannel.getTraceLogger().isWarnEnabled()) {
					myChannel.getTraceLogger().warn("Transaction abort failed. reason=Transaction has already been aborted, transactionId=" + 
							myTXId + ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
				}
				throw new nTransactionAlreadyAbortedException(" tx id " + getTransactionID());
			}
			if (hasCommitted) {
				if(myChannel.getTraceLogger().isWarnEnabled()) {
					myChannel.getTraceLogger().warn("Transaction abort failed. reason=Transaction has already been committed, transactionId=" + 
							myTXId + ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
				}
				throw new nTransactionAlreadyCommittedException(" tx id " + getTransactionID());
			}
			hasCommitted = false;
			hasAborted = true;
		}
	}

	/**
	 * This method actually posts the commit request the channel on the server...
	 * 
	 * @param pCommitTimeout time to commit this transaction
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 * @throws nSessionPausedException
	 * @throws nChannelNotFoundException
	 * @throws nTransactionNoSuchTXIDException
	 * @throws nTransactionAlreadyAbortedException if the transaction is already aborted on the server
	 */
	private void doCommit(long pCommitTimeout) throws nSessionNotConnectedException, nRequestTimedOutException,
						nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyAbortedException {
		// -1 means commit immediately. A positive delay is added to the local clock: for example,
		// a delay of 2000 at a clock of 1,000,000 gives 1,002,000.
		long pScheduledPublishTime = -1;
		if (pCommitTimeout > 0) {
			pScheduledPublishTime = (new Date()).getTime() + pCommitTimeout;
		}
		

		nTXCommit aCommit = new nTXCommit(myChannel.getBaseAttributes().getUniqueId(), getTransactionID(false), myAttributes.getTTL(),
							pScheduledPublishTime);
		
        if(myChannel.getTraceLogger().isInfoEnabled()) {
            myChannel.getTraceLogger().info("Committing transaction. transactionId=" + myTXId + ", ttl=" + myAttributes.getTTL()  + 
            		", publishTime=" + pScheduledPublishTime + ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
        }
		
        try{
        	writeCommitRequest(aCommit);
        }
        catch(Exception wasArgh){
        	if(myChannel.getTraceLogger().isWarnEnabled()) {
				myChannel.getTraceLogger().warn("Commit request failed. transactionId=" + myTXId + ", reason=" + wasArgh.getMessage() +
						ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME, wasArgh);
			}
        	throw wasArgh;
        }
	}

	private void publishCommit(long pCommitTimeout) throws nSessionNotConnectedException, nRequestTimedOutException,
						nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSessionPausedException, nSecurityException, nTransactionAlreadyAbortedException {

		// A copy is sent so that clearing the store after success does not alter the event being
		// written.
		Vector toSend = new Vector(myPublishStorage);
		long pScheduledPublishTime = -1;
		if (pCommitTimeout > 0) {
			pScheduledPublishTime = (new Date()).getTime() + pCommitTimeout;
		}

		// The id is reserved without a creation request because the events and the commit travel
		// together in this one message.
		nTXPublishCommit aCommit = new nTXPublishCommit(myChannel.getBaseAttributes().getUniqueId(), toSend, getTransactionID(false),
							myAttributes.getTTL(), pScheduledPublishTime);
		
        if(myChannel.getTraceLogger().isInfoEnabled()) {
            myChannel.getTraceLogger().info("Publishing & committing transaction. transactionId=" + myTXId + ", ttl=" + myAttributes.getTTL()  + 
            		", publishTime=" + pScheduledPublishTime + ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager) + 
            		", eventsCount=" + toSend.size() + ", events={" + ClientEventTraceLoggerContext.addPubEventsInfo(Collections.list(toSend.elements())) + "}", CLASS_NAME );
        }
        
        try{
        	writeCommitRequest(aCommit);
        }
        catch(Exception wasArgh){
        	if(myChannel.getTraceLogger().isWarnEnabled()) {
				myChannel.getTraceLogger().warn("Publish & Commit request failed. transactionId=" + myTXId + ", reason=" + wasArgh.getMessage() +
						ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME, wasArgh);
			}
        	throw wasArgh;
        }
	}
	
	private void writeCommitRequest(nEvent pCommitRequest) throws nRequestTimedOutException, nSessionPausedException,
					nSessionNotConnectedException, nSecurityException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nUnexpectedResponseException, nTransactionAlreadyAbortedException {
		// Checked again just before the write because the channel may have become obsolete during
		// retries.
		checkIfStoreIsInvalid();
		nEvent aReply = this.myChannel.getBaseChannel().writeEvent(pCommitRequest);
		// Only an nTXCommit reply carries the EIDs. Clearing the store means a later retry or
		// status check treats the events as already sent.
		if (aReply instanceof nTXCommit) {
			nTXCommit aCommited = (nTXCommit) aReply;
			myStartEID = aCommited.getStartEID();
			myEndEID = aCommited.getEndEID();
			hasCommitted = true;
			hasAborted = false;
			myPublishStorage = null;
			
			if(myChannel.getTraceLogger().isInfoEnabled()) {
	            myChannel.getTraceLogger().info("Transaction request succeeded, cleaning up transaction. transactionId=" + myTXId +
	            		", startEID=" + myStartEID + ", endEID=" + myEndEID + ", requestId=" + aCommited.getRequestId(), CLASS_NAME );
	        }
			
			return;
		}
		// Any other reply is checked in order: null reply, security, missing channel, unknown id,
		// paused publish, then a generic error built from the reply.
		nExceptionEventProcessor.checkEventIsNull(aReply);
		nExceptionEventProcessor.checkSecurityException(aReply);
		nExceptionEventProcessor.checkChannelNotFound(aReply);
		nExceptionEventProcessor.checkTransactionNoSuchTXID(aReply);
		nExceptionEventProcessor.checkPublishPausedException(aReply);
		nExceptionEventProcessor.checkUnexpectedExceptionEventAppendOrtoString(aReply, "Problem : ");

	}	
	
	/**
	 * An obsolete channel or queue object marks the transaction aborted locally for good. Every
	 * later publish or commit therefore fails as already aborted, even if this check is not
	 * reached again.
	 */
	private void checkIfStoreIsInvalid() throws nTransactionAlreadyAbortedException {
		if (myAttributes.getChannel().isStoreObjectInvalid()) {
			hasAborted = true;
			hasCommitted = false;
			Exception cause = createIllegalArgument();
			nTransactionAlreadyAbortedException aborted = new nTransactionAlreadyAbortedException(cause.getMessage());
			aborted.initCause(cause);
			throw aborted;
		}
	}

	private nIllegalArgumentException createIllegalArgument() {
		if (myAttributes.getChannel().isQueue()) {
			return new nIllegalArgumentException("This queue object is obsolete please perform a findQueue and discard this object");
		} else {
			return new nIllegalArgumentException(
								"This channel object is obsolete please perform a findChannel and discard this object");
		}
	}
	
	@Override
	public String toString() {
		return "nTransaction {" + 
				" transactionId=" + myTXId + 
				", timeout=" + myTimeout +
				", ttl=" + myAttributes.getTTL() +
				(myPublishStorage != null ? ", eventsCount=" + myPublishStorage.size() + ", events={" + ClientEventTraceLoggerContext.addPubEventsInfo(myPublishStorage) + "}" : "") +
				", isPublished=" +  hasPublished +
				", isCommitted=" + hasCommitted +
				", isAborted=" + hasAborted +
				", isXA=" + isTransactionXA +
				", startEID=" + myStartEID + 
				", endEID=" + myEndEID +
				ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager) +
				'}';
	}
}
