package com.zalvavio.nirvana.client;

/**
 * Delegate interface that must be implemented by classes to receive events from a nAbstractChannel
 * 
 *
 */
public interface nEventListener
{
    /** 
     * Implementation of this method is required to process events received by the listener.
     * 
     * @param ev incoming event raised
     */
    void go(nConsumeEvent ev);
}
