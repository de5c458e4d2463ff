/*
 * Writes an event and returns an nEvent, with or without a timeout, and can be closed.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

public interface nEventProcessor {
    nEvent writeEvent(final nEvent evt) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;

    /**
     * This overload takes an explicit timeout. Both forms declare timed-out, paused and
     * not-connected exceptions.
     */
    nEvent writeEvent(final nEvent evt, long timeout)
            throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;

    void close();
}
