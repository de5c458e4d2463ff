/*
 * Wraps a synchronous callback for a queue pop or channel iterate request on one store, and
 * decides how far to release the inherited countDownLatch when a reply arrives. response first
 * stores the reply in the inherited inboundEvent, then routes it by isQueueRequest. A reply of the
 * expected type that carries events drains the latch to zero. Any other reply, including an empty
 * one, counts the latch down once. For example, with a latch count of 3, an empty pop reply leaves
 * 2, while a pop reply holding events leaves 0.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nAbstractChannel;

public class nSynchronousConsumerEventCallbackWrapper
extends nSynchronousCallbackWrapper
{
    private static final String CLASS_NAME = nSynchronousConsumerEventCallbackWrapper.class.getSimpleName();

    private boolean isQueueRequest;
    private nAbstractChannel store;

    public nSynchronousConsumerEventCallbackWrapper(nSynchronous callback, boolean isQueueRequest, nAbstractChannel store)
    {
        super(callback);
        this.isQueueRequest = isQueueRequest;
        this.store = store;
    }

    /**
     * Synchronized, so replies delivered to the same wrapper update inboundEvent and the latch one
     * at a time.
     */
    @Override
    public synchronized void response(nEvent e, nEvent replyEvent)
    {
        this.inboundEvent = replyEvent;
        if (isQueueRequest)
        {
            processPopQueueResponse(replyEvent);
        }
        else
        {
            processChannelIterateResponse(replyEvent);
        }
    }

    private void processPopQueueResponse(nEvent replyEvent)
    {
        // 33 is the event id of a pop queue response
        if (inboundEvent != null && countDownLatch != null && inboundEvent.getId() == nEventFactory.QUEUE_POP)
        {
            nPopQueue nPopQueue = (nPopQueue) replyEvent;
            if (store.getTraceLogger().isTraceEnabled()) {
                store.getTraceLogger().trace("HS> Pop queue response received nPopQueue=" + ClientEventTraceLoggerContext.addPopQueueInfo(nPopQueue)
                + (nPopQueue.getEvent() != null? (", nPublished=" + ClientEventTraceLoggerContext.addPubEventTraceInfo(nPopQueue.getEvent())):""),
                CLASS_NAME);
            }
            if (nPopQueue.hasEvents())
            {
                clearCountDownLatch();
                return;
            }
        }
        // Reached for empty replies, replies of another type, or a null inboundEvent; with a null
        // latch nothing happens.
        if (countDownLatch != null)
        {
            countDownLatch.countDown();
        }
    }

    private void processChannelIterateResponse(nEvent replyEvent)
    {
        // 89 is the event id of a channel iterate response
        if (inboundEvent != null && countDownLatch != null && inboundEvent.getId() == nEventFactory.CHANNEL_ITERATE)
        {
            nChannelIterate nci = (nChannelIterate) replyEvent;
            if (store.getTraceLogger().isTraceEnabled()) {
                store.getTraceLogger().trace("HS> Channel iterate response received " +
                ClientEventTraceLoggerContext.addChannelIterateInfo(nci),
                CLASS_NAME);
            }
            if (nci.hasEvents())
            {
                clearCountDownLatch();
                return;
            }
        }
        // Same single count-down as the queue path, applied to non-iterate or empty iterate
        // replies.
        if (countDownLatch != null)
        {
            countDownLatch.countDown();
        }      
    }

    /**
     * Counts down until zero rather than once; callers have already checked that countDownLatch is
     * not null.
     */
    private void clearCountDownLatch()
    {
        while (countDownLatch.getCount() > 0)
        {
            countDownLatch.countDown();
        }
    }
}
