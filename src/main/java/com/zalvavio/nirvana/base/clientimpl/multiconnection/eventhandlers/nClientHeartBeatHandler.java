/*
 * Forwards a client heartbeat to the event processor's connections and answers with the first
 * response any connection returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nClientHeartBeatHandler extends EventHandler {
    nClientHeartBeatHandler(EventProcessor eventProcessor) {
        super(nEventFactory.CLIENTHEARTBEAT, eventProcessor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nClientHeartBeat)event, this.eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper) {
        // Responses are checked in connection order and null slots are skipped; null is returned
        // if no connection answered.
        for (nEvent e : outgoingEventMultiplexWrapper.getOutgoingEventWrappers()) {
            if (e != null) {
                return e;
            }
        }
        return null;
    }

}
