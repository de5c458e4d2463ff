/*
 * Tracks queue readers keyed by store ID. It takes transaction status replies, reconnection
 * notices and disconnect rollbacks, and answers whether a store has readers or events are waiting
 * between two event IDs.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

import java.util.List;

public interface nQueueReaderManager {

    void put(long storeId, nQueueReader queueReader);

    void remove(long storeId, nQueueReader queueReader);

    void handleStatusReply(nQueueTransactionStatus status);

    void reconnected();

    /**
     * Takes the event IDs to roll back together with the connection ID they arrived on.
     */
    void rollbackOnDisconnect(List<Long> eids, long cnnid);

    boolean hasStoreReaders(long storeId);

    boolean hasEventsWaiting(long oldEID, long newEID);

    int receiveCacheReturnOutstandingRequests(long cnnid, long eid, List<nPublished> workingList);
}
