/*
 * Receives the nPublished events that the transition manager flushes once it is in sync.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

public interface nMulticastInSyncCallback
{
    public void processEvent(nPublished event);
}
