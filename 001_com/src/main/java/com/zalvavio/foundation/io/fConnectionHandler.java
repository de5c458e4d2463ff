package com.zalvavio.foundation.io;

/**
 * Interface implemented by the consuming code that handles events coming from individual connections
 */
public interface fConnectionHandler
{
    /**
     * Read handlers call this when the connection is closed after a failure.
     */
    public void closeHandler();
    
    /**
     * Invoked on read pool threads with each event read from the connection.
     */
    public void readEventHandler(fBaseEvent event);
    
    public String getName();
    
    /**
     * Should the connection have priority read ability
     * @return true when priority should be used
     */
    @Deprecated
    public boolean requestPriorityRead();

}
