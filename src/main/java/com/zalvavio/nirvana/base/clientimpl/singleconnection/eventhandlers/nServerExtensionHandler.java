/*
 * Passes server extension events to the callback supplied at construction, converting the event's
 * dictionary into nEventProperties when one is present.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nServerExtensionCallback;

/**
 * Handles the nServerExtensionEvent events
 *
 */
public class nServerExtensionHandler extends ClientEventHandler{

    private final nServerExtensionCallback myExtensionCallback;

    /**
     * Constructs a new nServerExtensionHandler
     *  @param evtDis
     *
     * @param extensionCallback
     */
    public nServerExtensionHandler(ClientEventDispatcher evtDis, nServerExtensionCallback extensionCallback) {
        super(nEventFactory.SERVER_EXTENSION,evtDis);
        myExtensionCallback = extensionCallback;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        nServerExtensionEvent event = (nServerExtensionEvent) evt;
        // Stays null when the event has no dictionary, so the callback receives null properties
        // rather than an empty set.
        nEventProperties props = null;
        if (event.getDictionary() != null){
            props = new nEventProperties(event.getDictionary());
        }
        // The unique id and the raw data are passed on unchanged alongside the properties.
        myExtensionCallback.handleEvent(event.getUniqueId(), event.getData(), props);
    }

}
