/*
 * Default occupant of every dispatcher slot. It drops server events, logging their class only when
 * built with logging on, and never keeps a fallback, so a chain of handlers ends here.
 */
package com.zalvavio.nirvana.base.clientimpl.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

public class NoOperationHandler extends ClientEventHandler {
    
    private final boolean shouldLogEvents;
    
    public NoOperationHandler(int eventID, ClientEventDispatcher dispatcher, boolean shouldLogEvents) {
        super(eventID, dispatcher);
        this.shouldLogEvents = shouldLogEvents;
    }
    
    @Override
    protected void handleServerOriginatingEvent(nEvent event) {
        if (shouldLogEvents) {
            Constants.logger.log("Received Event that we will not process " + event.getClass().toString());            
        }
    }

    @Override
    void setOriginalHandler(ClientEventHandler aHandler) {
        // The given handler is ignored; during dispatcher construction that slot is still empty
        // anyway.
        myOriginalEventHandler = null;
    }
}
