/*
 * Reports traffic figures for a session's connection: bytes out and in, queue size, events sent
 * and received, and current response time. It also adds and removes connection queue listeners.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

public interface nConnectionStatisticsManager {
    void addInternalConnectionQueueConnectionListener(nConnectionQueueListener nConnectionQueueListener) throws nIllegalArgumentException;

    void removeInternalConnectionQueueListener(nConnectionQueueListener nConnectionQueueListener) throws nIllegalArgumentException;

    /**
     * Each figure getter declares nSessionNotConnectedException, while the listener add and remove
     * methods declare nIllegalArgumentException instead.
     */
    long getOutputByteCount() throws nSessionNotConnectedException;

    long getInputByteCount() throws nSessionNotConnectedException;

    long getQueueSize() throws nSessionNotConnectedException;

    long getEventTxCount() throws nSessionNotConnectedException;

    long getEventRxCount() throws nSessionNotConnectedException;

    int getCurrentResponseTime() throws nSessionNotConnectedException;
}
