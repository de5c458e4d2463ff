package com.zalvavio.nirvana.base.clientimpl.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Base handler that registers itself with the dispatcher for its event id and keeps the handler it
 * replaced. By default, server events go on to that earlier handler and response events are
 * ignored.
 */
public class ClientEventHandler {
    
    private final ClientEventDispatcher myEventDispatcher;
    ClientEventHandler myOriginalEventHandler;
    
    protected ClientEventHandler(int eventID, ClientEventDispatcher dispatcher) {
        myEventDispatcher = dispatcher;
        // This runs inside the base constructor, before a subclass has assigned its own fields.
        myEventDispatcher.registerHandler(eventID, this);
    }
    
    ClientEventDispatcher getEventDispatcher() {
        return myEventDispatcher;
    }
    
    protected void handleServerOriginatingEvent(nEvent serverOriginatingEvent) {
        if (myOriginalEventHandler != null) {
            myOriginalEventHandler.handleServerOriginatingEvent(serverOriginatingEvent);
        }
    }

    void handleClientResponseEvent(nEvent clientOriginatingEvent, nEvent serverResponseEvent) {}
    
    void setOriginalHandler(ClientEventHandler aHandler) {
        myOriginalEventHandler = aHandler;
    }
    
}
