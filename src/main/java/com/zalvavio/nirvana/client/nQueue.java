/*
 * Client-side handle for one queue, built on a base channel that its constructor creates and
 * keeps. Most operations first run a state check and then either send a request through that
 * channel or hand the channel to a new reader. The reader manager passed in is shared state:
 * transactional readers are stored in it under this queue's unique id, and `removeReader` deletes
 * them under the same id. Sync readers also receive the manager, but this class does not register
 * them. Async readers are not given the manager and are not registered.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nThreadManager;

public final class nQueue extends nAbstractChannel
{
    private final nQueueReaderManager myQueueReaderManager;

    nQueue(com.zalvavio.nirvana.base.nChannelAttributes al, nSession thesess, nThreadManager tm,
            nQueueReaderManager queueManager, ClientConnectionManager clientConnection) throws nIllegalArgumentException
    {
        super(new nChannelImpl(al, tm, clientConnection), true, thesess, clientConnection);
        myQueueReaderManager = queueManager;
        // Gives the base channel a reference back to this wrapper. This can only happen after
        // `super` has stored the channel.
        getBaseChannel().setPublicStore(this);
    }

    public nQueueDetails getDetails() throws nSecurityException, nChannelNotFoundException,
            nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        checkIllegalStateUnexpected();
        nGetDetails det = new nGetDetails(getBaseAttributes());
        // `writeEvent` returns the response event for the details request, so this call waits for
        // a reply rather than firing and forgetting.
        nEvent resp = getBaseChannel().writeEvent(det);

        // Success is recognised by type alone: an `nGetDetails` reply is copied into an
        // `nQueueDetails` snapshot.
        if (resp instanceof nGetDetails)
        {
            nGetDetails ev = (nGetDetails) resp;
            return new nQueueDetails(ev);
        }

        // If the reply is not a details event, it is tested first as a security error and then as
        // a channel-not-found error. Anything else becomes an exception labelled
        // "getQueueDetails", which is thrown here.
        nExceptionEventProcessor.checkSecurityException(resp);
        nExceptionEventProcessor.checkChannelNotFound(resp);
        throw nChannelImpl.handleUnexpectedResponse(resp, "getQueueDetails");
    }

    public String getName()
    {
        return getBaseChannel().getName();
    }

    public nQueueSyncReader createReader(nQueueReaderContext qc) throws nIllegalArgumentException
    {
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        checkIllegalState();

        // Unlike the transactional variants below, the sync reader is not put in the reader
        // manager, so `removeReader` has nothing to remove for it.
        return new nQueueSyncReader(this, qc, myQueueReaderManager);
    }
    public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext qc)
            throws nIllegalArgumentException
    {
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        checkIllegalState();
        nQueueSyncTransactionReader reader = new nQueueSyncTransactionReader(this, qc, myQueueReaderManager);
        // Registration comes after construction, so a reader whose constructor throws is never
        // stored.
        myQueueReaderManager.put(getQueueAttributes().getUniqueId(), reader);
        return reader;
    }

    public nQueueAsyncReader createAsyncReader(nQueueReaderContext qc) throws nIllegalArgumentException,
            nSecurityException
    {
        int windowAmount = 0;
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        checkIllegalState();
        // The caller's context is changed in place: any window it held is overwritten with 0. The
        // caller still sees that value if it reuses the context.
        qc.setWindow(windowAmount);
        return new nQueueAsyncReader(this, qc);
    }

    @Deprecated
    public nQueueAsyncReader createAsyncReaderPrevious(nQueueReaderContext qc) throws nIllegalArgumentException,
            nSecurityException
    {
        int windowAmount = 0;
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        checkIllegalState();
        qc.setWindow(windowAmount);
        // The `true` flag tells the reader to remove and re-add an existing subscriber instead of
        // failing when the channel is already subscribed.
        return new nQueueAsyncReader(this, qc, true);
    }

    public nQueueAsyncTransactionReader createAsyncTransactionalReader(nQueueReaderContext qc)
            throws nIllegalArgumentException, nSecurityException
    {
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        // A window of 0 is raised to 1, and any other value is kept; for example, 5 stays 5. The
        // change is made before the state check, so the context is altered even if that check then
        // throws.
        if (qc.getWindow() == 0)
        {
            qc.setWindow(1);
        }

        checkIllegalState();
        nQueueAsyncTransactionReader qr = new nQueueAsyncTransactionReader(this, qc);
        myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qr);
        return qr;
    }

    @Deprecated
    public nQueueAsyncTransactionReader createAsyncTransactionalReaderPrevious(nQueueReaderContext qc)
            throws nIllegalArgumentException, nSecurityException
    {
        if (qc == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
        }
        if (qc.getWindow() == 0)
        {
            qc.setWindow(1);
        }

        checkIllegalState();
        nQueueAsyncTransactionReader qr = new nQueueAsyncTransactionReader(this, qc, true);
        myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qr);
        return qr;
    }


    void removeReader(nQueueReader nqr)
    {
        // Removes by queue unique id together with the reader object. Readers that were never
        // registered, such as sync and plain async ones, are not affected.
        myQueueReaderManager.remove(getQueueAttributes().getUniqueId(), nqr);
    }

    /**
     * Closes the reader and removes it from this queue's reader manager.
     */
    @Deprecated
    public static void destroyReader(nQueueReader reader) throws nUnexpectedResponseException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException
    {
        // Close runs before removal. If `close` throws, the reader stays registered in the
        // manager.
        reader.close();
        reader.getQueue().removeReader(reader);
    }

    /**
     * Closes the reader locally only and removes it from this queue's reader manager.
     */
    @Deprecated
    public static void destroyReaderLocally(nQueueReader reader) throws nUnexpectedResponseException,
            nSessionNotConnectedException, nRequestTimedOutException
    {
        reader.closeLocally();
        reader.getQueue().removeReader(reader);
    }

    public nChannelAttributes getQueueAttributes()
    {
        return getStoreAttributes();
    }

    @Override
    protected nIllegalArgumentException createObsoleteException()
    {
        // Overrides the base-class hook. The message tells the caller to look the queue up again
        // rather than keep using this object.
        return new nIllegalArgumentException(
                "This queue object is obsolete please perform a findQueue and discard this object");
    }

    public long push(nConsumeEvent nqe) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nRequestTimedOutException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        if (nqe == null)
        {
            throw new nIllegalArgumentException("nConsumeEvent must be non null");
        }
        checkIllegalState();
        // The event is published through the base channel once it passes the null check and the
        // state check.
        getBaseChannel().publish(nqe);
        // no event id is available, so always return -1
        return -1;
    }

    public int size()
    {

        try
        {
            // An invalid store reports 0 instead of throwing.
            if (isStoreObjectInvalid())
            {
                return 0;
            }
            return getBaseChannel().getEventCount();
        }
        catch (Exception e)
        {
        }
        // Any exception while counting is swallowed, and 0 is returned. A result of 0 can
        // therefore mean an empty queue, an invalid store or a failed count.
        return 0;

    }

    public void addConnectionListener(nChannelConnectionListener l) throws nSessionPausedException, nUnexpectedResponseException,
            nIllegalArgumentException, nRequestTimedOutException, nSessionNotConnectedException
    {
        if (l == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
        }
        checkIllegalState();
        getBaseChannel().addConnectionListener(l);
    }

    public void removeConnectionListener(nChannelConnectionListener l) throws nSessionPausedException,
            nUnexpectedResponseException, nRequestTimedOutException, nSessionNotConnectedException
    {
        checkIllegalStateUnexpected();
        // There is no null check here, unlike the add method; the listener is passed through to
        // the base channel as given.
        getBaseChannel().removeConnectionListener(l);
    }
}
