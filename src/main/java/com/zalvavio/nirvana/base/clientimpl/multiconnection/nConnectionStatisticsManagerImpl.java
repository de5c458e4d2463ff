/*
 * Satisfies the connection-statistics interface for multi-connection sessions, but every method
 * throws UnsupportedOperationException. Callers can therefore neither read byte, event or queue
 * counters nor register queue listeners through it, and should expect an unchecked exception
 * instead of a value.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

public class nConnectionStatisticsManagerImpl implements nConnectionStatisticsManager
{
    // Unsupported.
    @Override
    public void addInternalConnectionQueueConnectionListener(nConnectionQueueListener listener) throws nIllegalArgumentException {
        // Registration fails with the unchecked exception, not with the declared
        // nIllegalArgumentException, whatever listener is passed, including null.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeInternalConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getOutputByteCount() throws nSessionNotConnectedException {
        // No counter is tracked here, so even a connected session gets the exception rather than a
        // count.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getInputByteCount() throws nSessionNotConnectedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getQueueSize() throws nSessionNotConnectedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getEventTxCount() throws nSessionNotConnectedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getEventRxCount() throws nSessionNotConnectedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCurrentResponseTime() throws nSessionNotConnectedException {
        throw new UnsupportedOperationException();
    }

}
