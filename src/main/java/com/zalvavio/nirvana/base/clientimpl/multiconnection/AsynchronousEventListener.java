package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nUserSubscribe;

/**
 * The asynchronous subscription of a store group: the subscribe request that made it and the
 * multiplexer holding its listener on each connection, kept so the subscription can be made again
 * on a connection that comes back.
 */
public class AsynchronousEventListener
{
    private nUserSubscribe mySubscription;
    private EventListenerMultiplexer myMultiplexer;

    /**
     * Both fields are written together under the same lock, so a reader never sees the request of
     * one subscription with the multiplexer of another.
     */
    synchronized void addSubscriptionDetails(nUserSubscribe subscription, EventListenerMultiplexer multiplexer)
    {
        mySubscription = subscription;
        myMultiplexer = multiplexer;
    }

    synchronized void removeSubscriptionDetails()
    {
        mySubscription = null;
        myMultiplexer = null;
    }

    /**
     * Check this first: the getters below read the request and throw NullPointerException when
     * there is none.
     */
    public synchronized boolean hasActiveSubscription()
    {
        return mySubscription != null;
    }

    public synchronized EventListenerMultiplexer getEventListenerMultiplexer()
    {
        return myMultiplexer;
    }

    /**
     * A subscription through a durable carries the durable's id.
     */
    public synchronized boolean isDurableSubscription()
    {
        // -1 marks a subscription with no durable.
        return mySubscription.getNameId() != -1;
    }

    public synchronized long getDurableID()
    {
        return mySubscription.getNameId();
    }

    public synchronized String getSelector()
    {
        return mySubscription.getSelector();
    }

    public synchronized long getEID()
    {
        return mySubscription.getEID();
    }

    public synchronized boolean isMaintainPriority()
    {
        return mySubscription.isMaintainPriority();
    }

    public synchronized boolean isInfiniteWindow()
    {
        return mySubscription.isInfiniteWindow();
    }
}
