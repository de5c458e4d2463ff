/*
 * Routes events to a handler found by using the event id as an index into a fixed-size array. The
 * constructor fills each slot with a NoOperationHandler, and a handler built later for the same id
 * replaces it and keeps the earlier one as its fallback. close drops all handlers and stops any
 * further dispatch.
 */
package com.zalvavio.nirvana.base.clientimpl.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

public class ClientEventDispatcher {
    
    private final ClientEventHandler[] myEventHandlers;
    private boolean isClosed = false;
    
    public ClientEventDispatcher(int maxEvents, boolean logUnhandledEvents) {
        myEventHandlers = new ClientEventHandler[maxEvents];
        for( int i = 0; i < maxEvents; i++ ) {
            // The handler's constructor has already placed it in this slot through
            // registerHandler, so this assignment stores the same object again.
            myEventHandlers[i] = new NoOperationHandler(i, this, logUnhandledEvents);
        }
    }

    void registerHandler(int eventID, ClientEventHandler handler) {
        if (handler == null) {
            throw new IllegalStateException("Cannot pass a null client event handler");
        }
        // Chaining: if X and then Y register for id 5, slot 5 holds Y and Y's fallback is X.
        handler.setOriginalHandler(myEventHandlers[eventID]);
        myEventHandlers[eventID] = handler;
    }
    
    public void close() {
        isClosed = true;
        //throw the handlers away so they can be GC'ed
        for( int i = 0; i < myEventHandlers.length; i++ ) {
            myEventHandlers[i] = null;
        }
    }
    
    public void handleServerOriginatingEvent(nEvent serverOriginatingEvent) {
        
        // Ids must lie in 0..maxEvents-1, or the array access throws; null events and the OOB
        // placeholder id are skipped.
        if (!isClosed && serverOriginatingEvent != null && serverOriginatingEvent.getId() != nEventFactory.OOB_PLACEHOLDER ) {
            myEventHandlers[serverOriginatingEvent.getId()]
                    .handleServerOriginatingEvent(serverOriginatingEvent);
        }
    }
    
    public void handleClientResponseEvent(nEvent clientOriginatingEvent, nEvent serverResponseEvent) {
        if (!isClosed) {
            myEventHandlers[serverResponseEvent.getId()]
                    .handleClientResponseEvent(clientOriginatingEvent, serverResponseEvent);
        }
    }

}
