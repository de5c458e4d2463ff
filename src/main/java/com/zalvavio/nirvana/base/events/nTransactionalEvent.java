package com.zalvavio.nirvana.base.events;

/**
 * Interface for transactional events
 */
public interface nTransactionalEvent
{
    /**
     * These are the transaction id, TTL and channel attributes id that both transactional publish
     * events expose.
     */
    long getTXId();
    
    long getTTL();
    
    long getChannelAttributesId();
}
