/*
 * Per-reader hooks for a transaction status, a reconnection, and a disconnection with its list of
 * transaction IDs.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

import java.util.List;

public interface nQueueReaderManagerHelper {
    void handleStatus(nQueueReader queueReader, nQueueTransactionStatus status);

    void reconnected(nQueueReader queueReader);

    void disconnected(nQueueReader queueReader, List<Long> transactionIds);
}
