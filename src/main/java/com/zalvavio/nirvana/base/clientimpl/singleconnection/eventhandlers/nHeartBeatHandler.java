/*
 * Registers a handler for heartbeat events with the dispatcher and consumes each server-originated
 * heartbeat without acting on it.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * KeepAlive event handler
 *
 */
class nHeartBeatHandler extends ClientEventHandler {

    /**
     * Construct this event handler
     *
     * @param evtDis
     */
    nHeartBeatHandler(ClientEventDispatcher evtDis) {
        super(nEventFactory.HEARTBEAT,evtDis);
    }


    /**
     * Empty body: a heartbeat needs no processing on the client side.
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {

    }
}
