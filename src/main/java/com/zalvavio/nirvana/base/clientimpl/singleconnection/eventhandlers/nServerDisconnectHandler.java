package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * nServerDisconnectHandler handles nServerDisconnect events sent by the server 
 * indicating a server disconnect
 *
 */
class nServerDisconnectHandler extends ClientEventHandler{
    /**
     * Construct this event handler
     * @param evtDis 
     */
    nServerDisconnectHandler(ClientEventDispatcher evtDis) {
        super(nEventFactory.SERVER_DISCONNECT,evtDis);
    }

    /**
     * A server disconnect is accepted without any action here.
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        //No-op
    }
}
