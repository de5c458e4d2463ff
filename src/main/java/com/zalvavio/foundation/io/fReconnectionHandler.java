package com.zalvavio.foundation.io;

/**
 * Used to handle when the server gets temporally disconnected from a server
 *
 *
 */
public interface fReconnectionHandler {
    /**
     * fLoopConnection removes the handler before calling this, passes the connection whose list
     * held it, and logs any exception.
     */
    public void reconnect(fBaseConnection c);
}
