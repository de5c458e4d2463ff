/*
 * Default handler that the dispatcher puts in every slot so each event id has a target. It drops
 * events, logging them only when asked to, and it ends the fallback chain.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

public class NoOperationHandler extends ClientEventHandler
{

    private final boolean shouldLogEvents;

    public NoOperationHandler(final int eventId, final ClientEventDispatcher clientEventDispatcher,
            final boolean shouldLogEvents)
    {
        super(eventId, clientEventDispatcher);
        this.shouldLogEvents = shouldLogEvents;
    }

    @Override protected void handleServerOriginatingEvent(final nEvent event)
    {
        if (shouldLogEvents)
        {
            Constants.logger.log("Received Event that we will not process " + event.getClass().toString());
        }
    }

    @Override void setOriginalHandler(final ClientEventHandler clientEventHandler)
    {
        // Always stores null, so this handler never delegates further.
        super.setOriginalHandler(null);
    }
}
