/*
 * Store managers reach the client's store objects only through these calls: they read attributes
 * and base channels, tell queues from channels, and make new stores. For example, the
 * single-connection store manager compares kind, name and id through it before replacing a known
 * store.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;

/**
 * Lets the base layer read and build the client's store objects (implemented by
 * client/nStoreManagerHelper).
 */
public interface nStoreManagerHelper {

    nChannelAttributes getAttributes(nAbstractChannel channel);

    nChannelImpl getBaseChannel(nAbstractChannel channel);

    boolean isQueue(nAbstractChannel channel);

    /**
     * Only queues get a reader manager; the single-connection store manager passes its
     * multiplex-stores flag as isAutoDurable.
     */
    nChannel createChannel(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
            ClientConnectionManager connectionManager, boolean isAutoDurable) throws nIllegalArgumentException;

    nQueue createQueue(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
            nQueueReaderManager readerManager, ClientConnectionManager connectionManager) throws nIllegalArgumentException;
}
