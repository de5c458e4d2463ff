/*
 * Asynchronous reader with transactional acknowledgement. Each constructor gives the base reader a
 * new unacknowledged-event manager and copies the context timeout into `myTimeout`. Every received
 * event is recorded in that manager before the user listener runs. Commit and rollback calls are
 * checked against closure, traced when tracing is on, and end in `doCommitOrRollback`.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

public final class nQueueAsyncTransactionReader extends nQueueAsyncReader implements nQueueTransactionReader
{
    private static final String CLASS_NAME = nQueueAsyncTransactionReader.class.getSimpleName();

    nQueueAsyncTransactionReader(nQueue queue, nQueueReaderContext qc) throws nIllegalArgumentException,
            nSecurityException
    {
        super(queue, qc, new nUnAckedEventManager());
        myTimeout = myContext.getTimeout();
    }
    nQueueAsyncTransactionReader(nQueue queue, nQueueReaderContext qc, boolean replaceSubscriber) throws nIllegalArgumentException,
            nSecurityException
    {
        super(queue, qc, replaceSubscriber, new nUnAckedEventManager());
        myTimeout = myContext.getTimeout();
    }

    @Override
    public final void commit() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        testClosed();
        // The no-argument commit passes -1, which leads to `doCommitOrRollback(-1, true, true)`.
        commit(-1);
    }

    @Override
    public final void commit(long eventId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        commit(eventId, true);
    }

    @Override
    public final void commit(long eventId, boolean after) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();

        if(myQueue.getTraceLogger().isTraceEnabled())
        {
            myQueue.getTraceLogger().trace("Queue async transaction reader commit invoked. eventId=" + eventId + ", ackPrevious=" + after + ", readerId=" + getReaderId(), CLASS_NAME);
        }

        // `after` is passed unchanged as the third argument.
        doCommitOrRollback(eventId, true, after);
    }

    @Override
    public final void rollback() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        testClosed();
        // The no-argument rollback passes 0, which leads to `doCommitOrRollback(0, false, true)`.
        rollback(0);
    }

    @Override
    public final void rollback(long eventId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        rollback(eventId, false);
    }

    @Override
    public final void rollback(long eventId, boolean individualRollback) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();

        if(myQueue.getTraceLogger().isTraceEnabled())
        {
            myQueue.getTraceLogger().trace("Queue async transaction reader rollback invoked. eventId=" + eventId + ", individualRollback=" + individualRollback + ", readerId=" + getReaderId(), CLASS_NAME);
        }

        // The flag is inverted: an individual rollback passes `false`, and the default,
        // non-individual rollback passes `true`.
        doCommitOrRollback(eventId, false, !individualRollback);
    }

    @Override
    protected void receivedEvent(nConsumeEvent e)
    {
        // Records each delivered event with this reader's unacknowledged-event manager.
        getEventManager().receivedEvent(e);
    }
}
