/*
 * Routes incoming events to handlers held in an array indexed by event id. Each handler registers
 * itself from its own constructor, and the handler it replaces becomes its fallback. Once closed,
 * every dispatch method returns at once and the slots are cleared.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.util.Arrays;

public class ClientEventDispatcher
{
    private final ClientEventHandler[] myEventHandlers;
    private boolean isClosed = false;

    public ClientEventDispatcher(final int maxEventId, boolean shouldLogEvents)
    {
        // Every slot starts with a no-operation handler. Its superclass constructor already
        // registers it while the loop runs, and the loop's assignment then stores that same object
        // again.
        myEventHandlers = new ClientEventHandler[maxEventId];
        //Ensure all are set to not null so that the first message doesn't throw a nullpointer exception
        for (int i = 0; i < maxEventId; i++)
        {
            //Set to a default handler - to ensure that null's are never placed on.
            myEventHandlers[i] = new NoOperationHandler(i, this, shouldLogEvents);
        }
    }

    void registerHandler(int eventId, ClientEventHandler<?> handler)
    {
        if (handler == null)
        {
            throw new IllegalStateException("Cannot pass a null client event handler");
        }
        // The replaced handler is kept as a fallback so the base handleServerOriginatingEvent can
        // delegate to it. An eventId outside 0 to maxEventId-1 throws
        // ArrayIndexOutOfBoundsException.
        handler.setOriginalHandler(myEventHandlers[eventId]);
        myEventHandlers[eventId] = handler;
    }

    public void close()
    {
        isClosed = true;
        // The flag is set before the slots are nulled, so the guards in the dispatch methods
        // return early rather than read an empty slot.
        Arrays.fill(myEventHandlers,null);
    }

    @SuppressWarnings("unchecked")
    public void handleServerOriginatingEvent(final nEvent event)
    {
        //Heartbeats and null events are ignored, as is everything once closed
        if (isClosed || event == null || event.getId()==nEventFactory.OOB_PLACEHOLDER)
            return;

        // The slot holds the most recently registered handler for this id.
        myEventHandlers[event.getId()].handleServerOriginatingEvent(event);
    }

    @SuppressWarnings("unchecked")
    public void handleClientResponseEvent(final nEvent requestEvent, final nEvent responseEvent)
    {
        if (isClosed)
        {
            return;
        }
        myEventHandlers[responseEvent.getId()].handleClientResponseEvent(requestEvent,responseEvent);
    }

    @SuppressWarnings("unchecked")
    public void validateServerSupportsEvent(final nEvent event, final fLoginResponse myResponse)
    {
        if (isClosed)
        {
            return;
        }
        myEventHandlers[event.getId()].validateServerSupportsEvent(event, myResponse);
    }
}
