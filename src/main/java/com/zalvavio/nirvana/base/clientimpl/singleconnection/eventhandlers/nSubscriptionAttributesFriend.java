package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nEventListener;

/**
 * Abstract class for accessing nSubscriptionAttributes setChannel and setException friend methods
 *
 */
public abstract class nSubscriptionAttributesFriend {

    /**
     * Gives this package access to the channel and exception setters of subscription attributes
     * without making them public.
     */
    protected abstract void setChannel(nChannel chan);

    protected abstract void setException(nBaseClientException e);

    /// Getters
    protected abstract nEventListener getListener();
}
