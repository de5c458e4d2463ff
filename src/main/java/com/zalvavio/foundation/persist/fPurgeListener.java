package com.zalvavio.foundation.persist;

/**
 * Marks an event manager's dead event queue as wanted: while one is registered, purged events are
 * queued on {@link fEventManager#getDeadEventQueue()}.
 */
public interface fPurgeListener
{
}
