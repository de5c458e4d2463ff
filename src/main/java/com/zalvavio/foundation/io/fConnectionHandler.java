package com.zalvavio.foundation.io;

/**
 * Handlers must implement this interface.
 */
public interface fConnectionHandler
{
    /**
     * Passes an event to this handler.
     *
     * @param e The event.
     */
    void readEventHandler(fBaseEvent e);

    /**
     * Invoked when the associated connection is closed.
     */
    void closeHandler();

    /**
     * Returns the name of this connection.
     *
     * @return the name
     */
    String getName();
}
