package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.AckRollbackHelper;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for queue readers: owns the reader id, the unacknowledged event manager and the
 * ack/rollback helper that commit and rollback use.
 */
public abstract class nQueueReader
{
	protected final nQueue myQueue;
	protected final nQueueReaderContext myContext;
	protected boolean isClosed = false;
	protected long myTimeout = 1;
	boolean eventsConsumed = false;
	private boolean isClosedLocal = false;
	private final nUnAckedEventManager myOutstandingEvents;
	private final AckRollbackHelper.HelperAttributes helperAttributes = new AckRollbackHelper.HelperAttributes();
	private final AckRollbackHelper ackRollbackHelper = new AckRollbackHelper();

	/**
	 * Shared across all readers in the process so each reader built without an explicit id gets a
	 * distinct one, starting at 1.
	 */
	private static final AtomicInteger peekContextID = new AtomicInteger(0);
	protected final int myUniqueReaderId;
	
	/**
	 * <P>
	 * This function retrieves the unique reader id that is associated with this reader
	 * 
	 * @return int - the reader identifier
	 */
	public int getUniqueReaderId()
	{
	    return myUniqueReaderId;
	}
    public abstract String getReaderId() throws nSessionNotConnectedException;
    
	/**
	 * <P>
	 * This method provides the ability to view events on a queue
	 * before you pop the events off the queue.
	 * The method takes an nQueuePeekContext object which must be created
	 * and will be updated with the details of how many events to view and 
	 * at what index to start from.
	 * 
	 * @param context the queue peek context
	 * 
	 * @return An array of nConsumeEvent objects
	 */
	public final nConsumeEvent[] peek(final nQueuePeekContext context) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException, nIllegalArgumentException, nIllegalStateException
	{
		testClosed();
		if (context == null)
		{
			throw new nIllegalArgumentException("Invalid context : null");
		}
		
		// The server fills in the window; the caller's context is only updated when events come
		// back.
		nPeekQueue reply = myQueue.getBaseChannel().peekQueue(context, myUniqueReaderId);
		nPublished[] sourceEvents = reply.getWindow();
		if (sourceEvents != null)
		{
			nConsumeEvent[] events = new nConsumeEvent[sourceEvents.length];
			for (int i=0;i<sourceEvents.length;i++)
			{
				events[i] = nConsumeEventConverter.nPublishedTonConsumeEvent(sourceEvents[i]);
			}
			// Copy the server's index, more-flag and window size back so the next peek with this
			// context carries on from where this one stopped.
			context.setIndex(reply.getIndex());
			context.setHasMore(reply.hasMore());
			context.setWindowSize(reply.getWindowSize());
			// Peeking counts as consuming, so hasConsumedEvents reports true until a commit or
			// rollback succeeds.
			eventsConsumed = true;
			return (events);
		}
		else
		{
			// A null window ends the peek sequence, and the index and window size are left as they
			// were.
			context.setHasMore(false);
		}
		return (null);
	}
	
	/**
	 * <P>
	 * This method creates a valid queue peek context which can be used
	 * to peek queue events
	 * 
	 * @return An nQueuePeekContext context object
	 */
	public static nQueuePeekContext createContext()
	{
		return (new nQueuePeekContext());
	}
	
	/**
	 * <P>
	 * This method creates a valid queue peek context which can be used
	 * to peek queue events
	 * @param peekSize specifies how many events to peek on at a time
	 * 
	 * @return An nQueuePeekContext context object
	 */
	public static nQueuePeekContext createContext(final int peekSize)
	{
		return (new nQueuePeekContext(peekSize));
	}
	
	/**
	 * <P>
	 * This method creates a valid queue peek context which can be used
	 * to peek queue events
	 * @param peekSize specifies how many events to peek on at a time
	 * @param selector queue selector to filter events with
	 * 
	 * @return An nQueuePeekContext context object
	 */
	public static nQueuePeekContext createContext(final int peekSize, final String selector)
	{
		return (new nQueuePeekContext(peekSize, selector));
	}
	
	/**
	 * A reader closed only locally fails this check as well, so it cannot be used after
	 * closeLocally.
	 */
	final void testClosed() throws nIllegalStateException
	{
		if (isClosedLocal)
		{
			throw new nIllegalStateException("Reader has been closed.");
		}

		if (isClosed)
		{
			throw new nIllegalStateException("Reader has been closed.");
		}
		if (myQueue.isStoreObjectInvalid() )
		{
			throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
		}
	}

	/**
	 * The helper attributes are bound once here and reused by every commit and rollback, so
	 * channel, id and manager must not change later.
	 */
	protected nQueueReader(nQueue myQueue, nQueueReaderContext context, int uniqueReaderId, nUnAckedEventManager ueM)
	{
		this.myQueue = myQueue;
		this.myContext = context;
		this.myOutstandingEvents = ueM;
		this.myUniqueReaderId = uniqueReaderId;

		helperAttributes.setChannel(myQueue.getBaseChannel());
		helperAttributes.setReaderUniqueId(myUniqueReaderId);
		helperAttributes.setUnAckedEventManager(ueM);
	}

	protected nQueueReader(nQueue myQueue, nQueueReaderContext context, nUnAckedEventManager ueM)
	{
		// Draws a fresh id from the shared counter.
		this(myQueue, context, peekContextID.incrementAndGet(), ueM);
	}

	protected nQueueReader(nQueue myQueue, nQueueReaderContext context)
	{	
		// Passes a null event manager; reconnected, rollEids and doCommitOrRollback then
		// dereference it, while handleStatus alone checks for null.
		this(myQueue, context, null);
	}
	
	protected nQueue getQueue()
	{
		return(myQueue);
	}

	/**
	 * After a reconnect the outstanding event list is emptied.
	 */
	protected void reconnected()
	{
		myOutstandingEvents.clear();
	}

	/**
	 * Each eid is rolled back singly with the flag false.
	 */
	protected void rollEids(List<Long> eids)
	{
		Iterator<Long> i = eids.iterator();
		while (i.hasNext())
		{
			Long l = i.next();
			myOutstandingEvents.rollback(l.longValue(), false);
		}
	}

	void handleStatus(nQueueTransactionStatus status)
	{
		if (myOutstandingEvents == null)
		{
			return;
		}
		// Only a commit with no eid sequence clears the outstanding events; a sequence is logged
		// in developer builds and otherwise ignored.
		if (status.commitEidSeq())
		{
			if (status.getEIDSequence() == null)
			{
				myOutstandingEvents.clear();
			}
			else
			{
				if  (nRuntime.sDevelopersBuild)
				{
					nConstants.logger.log("Received a list of EID's to set however this is unsupported");
				}
			}
		}
	}

	nUnAckedEventManager getEventManager()
	{
		return myOutstandingEvents;
	}
	
	protected abstract void close() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;

	protected abstract void receivedEvent(nConsumeEvent event);

	/**
	 * <P>
	 * Does everything required to 'close' a reader locally
	 */ 
	protected final void closeLocally()
	{
		isClosedLocal = true;
	}
	
	public boolean hasConsumedEvents()
	{
		return eventsConsumed;
	}
	
	public boolean isClosed()
	{
		return isClosed;
	}
	
	public boolean isClosedLocally()
	{
		return isClosedLocal;
	}
	
	/**
	 * A negative eid commits every outstanding event, using Long.MAX_VALUE as the bound. myTimeout
	 * is a budget in the same units as getPushWaitLimit, and a value of 1 means fail at once on
	 * pause or timeout without retrying.
	 */
	void doCommitOrRollback(long eid, boolean commit, boolean ackPrevious)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		boolean doOp = true;
	     
		long waited = 0;
		// Handle the case where the timeout value has overlapped and it now
		// a negative value
		if (myTimeout < 0)
		{
			myTimeout += Long.MAX_VALUE;
		}
		if (myTimeout == 0)
		{
			myTimeout = 1;
		}
		helperAttributes.setAckPrevious(ackPrevious);

		long[] commitEids;

		// testClosed runs on every pass, so a reader closed during a wait stops retrying with an
		// nIllegalStateException.
		while (doOp && waited < myTimeout)
		{
			testClosed();
			try
			{
				if (commit)
				{
					if (eid < 0)
					{
						commitEids = myOutstandingEvents.getEIDs(Long.MAX_VALUE, ackPrevious);
					}
					else
					{
						commitEids = myOutstandingEvents.getEIDs(eid, ackPrevious);
					}

					try
					{
						ackRollbackHelper.sendQueueAck(commitEids, helperAttributes);
					}
					catch (nIllegalArgumentException e)
					{
					    // This part of the code should never throw an nIllegalArgumentException.
						nIllegalStateException ise = new nIllegalStateException("Illegal or invalid helper attribute");
						ise.initCause(e);
						throw ise;
					}
				}
				else
				{
					long[] rollbackEids;

					rollbackEids = myOutstandingEvents.getEIDsToRollback(eid, ackPrevious);
					try
					{
						ackRollbackHelper.sendQueueRollback(rollbackEids, helperAttributes);
					}
					catch (nIllegalArgumentException e)
					{
					    // This part of the code should never throw an nIllegalArgumentException.
						nIllegalStateException ise = new nIllegalStateException("Illegal or invalid helper attribute");
						ise.initCause(e);
						throw ise;
					}
				}
				// Both flags change only after the send returned, so a failed attempt leaves the
				// events marked as consumed.
				doOp = false;
				eventsConsumed = false;
			}
			catch (nSessionPausedException pe)
			{
				if (myTimeout == 1)
				{
					throw pe;
				}
				// Waits in steps of the push wait limit while the connection stays paused,
				// counting each step toward the timeout even when the wait ends early.
				while (myQueue.getConnectionManager().isPaused() && waited < myTimeout)
				{
					synchronized (this)
					{
						try
						{
							wait(nConstants.getPushWaitLimit());
							waited += nConstants.getPushWaitLimit();
						}
						catch (InterruptedException ie)
						{
							// Ignore
						}
					}
				}
			}
			catch (nRequestTimedOutException toe)
			{
				if (myTimeout == 1)
				{
					throw toe;
				}
				synchronized (this)
				{
					try
					{
						// Waits one push wait limit before trying the send again.
						wait(nConstants.getPushWaitLimit());
						waited += nConstants.getPushWaitLimit();
					}
					catch (InterruptedException ie)
					{
						// Ignore
					}
				}
			}
		}
		// Reached only after retries used up the budget; a successful send ends the loop with doOp
		// false.
		if (doOp && waited >= myTimeout)
		{
		  if (commit)
	      {
	        throw new nRequestTimedOutException("Failed to commit eid " + eid + " before timeout " + myTimeout);
	      }
		  throw new nRequestTimedOutException("Failed to rollback eid " + eid + " before timeout " + myTimeout);
		}
	}

	/**
   * @throws nUnexpectedResponseException 
   * @throws nRequestTimedOutException 
   * @throws nSessionNotConnectedException 
   * @throws nSessionPausedException 
   * <P>
   * Destroy the reader. This will send a command to the server to destroy the 
   * proxy for this reader. After this call you will no longer be able to
   * use this reader.
   */
	public void destroyReader()
	throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
	{
		// The server-side close comes first; if it throws, the reader stays registered on the
		// queue.
		close();
		getQueue().removeReader(this);
	}
	/**
	 * <P>
	 * Destroy the reader in the local process. This will remove the reader
	 * from the local list of readers and stop any further events being received
	 * by the listener.
	 */
	public void destroyReaderLocally()
	{
		closeLocally();
		getQueue().removeReader(this);
	}
}
