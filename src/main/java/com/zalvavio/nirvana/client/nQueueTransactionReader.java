package com.zalvavio.nirvana.client;

/**
 * Interface to nQueue transactional readers
 *
 */
public interface nQueueTransactionReader 
{
	
	/**
	 * A commit will mean that we commit all messages that have been received by the nReader object but not yet acknowledged.
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 */
	public abstract void commit() throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * Commit up to the specific message number.
	 * @param eid Event Id
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 */
	public abstract void commit(long eid) throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * @param eid Event Id
	 * @param ind Whether previous events are acknowledged as well
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 * @see #commit(long)
	 */
	public abstract void commit(long eid, boolean ind)
			throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * A Rollback will mean that we rollback all messages that have been received by the nReader object but not yet acknowledged.
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 */
	public abstract void rollback() throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * Roll back up to the specific message number.
	 * @param eid Event Id
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 */
	public abstract void rollback(long eid) throws nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * @param eid Event Id
	 * @param ind Whether only the given event is rolled back
	 * @exception nSessionNotConnectedException
	 * @exception nIllegalStateException
	 * @exception nRequestTimedOutException
	 * @exception nSessionPausedException
	 * @see #rollback(long)
	 */
	public abstract void rollback(long eid, boolean ind)
			throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException ;

}
