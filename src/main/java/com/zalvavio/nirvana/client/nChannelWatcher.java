package com.zalvavio.nirvana.client;

/**
 * A nChannelWatcher is used in conjunction with a channel watch request and is the mechanism by which
 * a subscriber is notified of the purge/delete events resulting in a channel's subscriber being unsubscribed.
 */
public interface nChannelWatcher extends nEventListener
{
    /**
     * This method is called when a channel's subscriber is unsubscribed due to either a purge channel or 
     * a delete channel event.   These events are otherwise hidden. 
     * 
     * @param startEid  the first eid from a channel that was purged
     * @param endEid  The last eid from a channel that was purged ( will be 0 for delete store )
     * @param chName    The channel name that was unsubscribed
     */
    void purge(long startEid, long endEid, String chName);
}
