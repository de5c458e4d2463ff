/*
 * Receives queue events synchronously with auto-acknowledge off, so each event the superclass
 * delivers is handed to an nUnAckedEventManager that holds it until a commit or rollback. The
 * shorter commit and rollback overloads fill in -1 and a default flag, then call the
 * three-argument forms. Those forms check the reader is open, trace, call doCommitOrRollback, and
 * only then update the local event manager. close absorbs pause, timeout and disconnect failures
 * from the superclass close and logs them.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * The nQueueSyncTransactionReader receives events from a queue in a synchronous fashion.
 * <br>
 * <b>Transactionality</b><br>
 * Auto acknowledge is switched off. Events that are received by the reader are passed to the
 * nUnAckedEventManager where they are managed until they are committed or rolled back.
 */
public final class nQueueSyncTransactionReader extends nQueueSyncReader implements nQueueTransactionReader
{
	/**
	 * Class name used in tracing.
	 */
	private static final String CLASS_NAME = nQueueSyncTransactionReader.class.getSimpleName();
	
	protected nQueueSyncTransactionReader (nQueue queue, nQueueReaderContext context,
			nQueueReaderManager manager) 
	{
		super (queue, context, new nUnAckedEventManager(), manager);

		// A window of 0 becomes 10, and the change is written into the caller's context object
		// itself.
		if (context.getWindow() == 0)
			context.setWindow(10);
		setAutoAck(false);
		this.myTimeout=myContext.getTimeout();
	}

	@Override
	public final void commit () throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException,
			nIllegalStateException {
		// commit() becomes commit(-1), which becomes commit(-1, true).
		commit(-1);
	}

	@Override
	public final void commit (long eid) throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException,
			nIllegalStateException {
		commit(eid, true);
	}

	@Override
	public final void commit (long eid, boolean pc)
			throws nSessionNotConnectedException, nSessionPausedException,
			nRequestTimedOutException, nIllegalStateException {
		testClosed();
		if (myQueue.getTraceLogger().isTraceEnabled())
		{
			myQueue.getTraceLogger().trace("Queue sync transaction reader commit invoked. eventId="+eid+", ackPrevious="+pc+", readerId="+getReaderId(), CLASS_NAME);
		}
		// The remote step runs first, so if it throws, the event manager's commit is skipped and
		// its unacknowledged events stay as they were.
		doCommitOrRollback(eid, true, pc);
		getEventManager().commit(eid, pc);
	}

	@Override
	public final void rollback () throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException,
			nIllegalStateException {
		rollback(-1);
	}

	@Override
	public final void rollback (long eid) throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException,
			nIllegalStateException {
		rollback(eid, false);
	}

	@Override
	public final void rollback (long eid, boolean ind)
			throws nSessionNotConnectedException, nSessionPausedException,
			nRequestTimedOutException, nIllegalStateException {
		testClosed();
		if (myQueue.getTraceLogger().isTraceEnabled())
		{
			myQueue.getTraceLogger().trace("Queue sync transaction reader rollback invoked. eventId="+eid+", individualRollback="+ind+", readerId="+getReaderId(), CLASS_NAME);
		}
		doCommitOrRollback(eid, false, !ind);
		getEventManager().rollback(eid, ind);
	} 

	@Override
	protected void receivedEvent (nConsumeEvent e) 
	{
		getEventManager().receivedEvent(e);
	}

	@Override
	public void close ()
	{
		try 
		{
			super.close();
		} 
		catch (nSessionPausedException e) 
		{
			// Only a pause marks the reader closed here; a timeout is logged as an error without
			// setting isClosed, and a disconnect is logged at debug only.
			isClosed = true;
			if (nConstants.logger.isDebugEnabled() )
				nConstants.logger.debug("Session paused while closing reader with id " + myUniqueReaderId);
		} 
		catch (nRequestTimedOutException e) 
		{
			nConstants.logger.error("Failed to close reader with id " + myUniqueReaderId,e);
		} 
		catch (nSessionNotConnectedException e) 
		{
			if (nConstants.logger.isDebugEnabled() )
				nConstants.logger.debug("Session disconnected while closing reader with id " + myUniqueReaderId);
		}
	}
}
