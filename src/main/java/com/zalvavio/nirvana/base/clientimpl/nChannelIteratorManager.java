/*
 * Tracks channel iterators through put and remove, checks for messages waiting between two event
 * IDs, and fills a working list of published events for a connection ID.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannelIterator;

import java.util.List;

public interface nChannelIteratorManager {
    void close();

    void put(nChannelIterator channelIterator);

    void remove(nChannelIterator channelIterator);

    boolean hasMessagesWaiting(long oldEID, long newEID);

    int receiveCacheReturnOutstandingRequests(long cnnid, long eid, List<nPublished> workingList);
}
