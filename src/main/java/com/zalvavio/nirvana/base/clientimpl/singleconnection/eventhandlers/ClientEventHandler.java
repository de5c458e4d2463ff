package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.UnsupportedServerOperationException;

/**
 * Each handler registers itself during construction, so creating an instance is enough to install
 * it.
 */
public class ClientEventHandler<T extends nEvent>
{
    private final ClientEventDispatcher myEventDispatcher;
    /**
     * Holds the handler that occupied the slot before this one, and the default server-event
     * behaviour delegates to it.
     */
    ClientEventHandler myOriginalEventHandler;

    protected ClientEventHandler(int eventId, final ClientEventDispatcher clientEventDispatcher)
    {
        myEventDispatcher = clientEventDispatcher;
        // This publishes this object before subclass fields are assigned, so no event may be
        // dispatched while construction is still running.
        myEventDispatcher.registerHandler(eventId, this);
    }

    ClientEventDispatcher getEventDispatcher()
    {
        return myEventDispatcher;
    }

    /**
     * Event processed when we receive an event from the server that wasn't instigated by us.
     *
     * An example is we get a new published event on a channel, we send a subscribe to the server, and then the server sends the events.
     * @param event the event received from the server
     */
    protected void handleServerOriginatingEvent(T event)
    {
        if (myOriginalEventHandler!=null)
        {
            myOriginalEventHandler.handleServerOriginatingEvent(event);
        }
    }

    /**
     * Processes the response received for a request this client sent.
     * @param clientInstigated the request sent by the client
     * @param response the response received from the server
     */
    void handleClientResponseEvent(T clientInstigated, final nEvent response)
    {
        // Do Nothing
    }

    /**
     * Ensure that the current message is supported by the release that is currently active on the server node.
     * throwUnsupported should be called in this method.
     *
     * @param response The current sessions response (contains active release)
     */
    @SuppressWarnings("unchecked")
    public void validateServerSupportsEvent(final T event, final fLoginResponse response)
    {
        if (!event.isSupported(response.getRelease()))
        {
            throwUnsupported(response);
        }
    }

    /**
     * Recovers / generates the string output for the UnsupportedServerOperationException.
     * @param response The current sessions response (contains active release)
     */
    public void throwUnsupported(final fLoginResponse response)
    {
        throw new UnsupportedServerOperationException("Attempted to execute a request that is not supported by the current server "
                + "you are connected to. This is due to Bidirectional compatibility restrictions of the connected server. Client "
                + "Release: " + ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE
                .toString() + " Server Release: " + response.getRemoteRelease().toString()
                + " Negotiated Release: " + response.getRelease().toString());
    }

    void setOriginalHandler(final ClientEventHandler clientEventHandler)
    {
        myOriginalEventHandler = clientEventHandler;
    }

}
