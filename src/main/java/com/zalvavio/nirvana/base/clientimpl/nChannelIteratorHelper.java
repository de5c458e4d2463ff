/*
 * Creation and reconnection hook for channel iterators. nConnectionManagerBuilder passes it
 * through to whichever connection manager it builds.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public interface nChannelIteratorHelper {
    /**
     * Takes the channel, an iterator ID, a name, a durable, a blocking flag and a subType. Its
     * checked exceptions include a name already bound, a selector parse error, a paused or
     * unconnected session and a timeout.
     */
    nChannelIterator createIterator(nChannel channel, long iteratorID, String name, nDurable durable,
                                                    boolean blocking, int subType) throws nNameAlreadyBoundException,
            nSelectorParserException, nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;

    /**
     * Acts on an existing iterator rather than creating one.
     */
    void reconnect(nChannelIterator nChannelIterator);
}
