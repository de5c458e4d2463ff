package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * nPublishedJoinHandler converts nPublishedJoin events to a nPublished events
 *
 */
class nPublishedJoinHandler extends ClientEventHandler {

    nPublishedJoinHandler(ClientEventDispatcher evtDis) {
        super(nEventFactory.PUBLISHED_JOIN,evtDis);
    }
    /**
     * Handle the event 
     * @param evt the event
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        // A join is re-tagged as event 10 and dispatched again, so it goes through the normal
        // published handler.
        evt.setId(nEventFactory.PUBLISHED);
        getEventDispatcher().handleServerOriginatingEvent(evt);
    }

}
