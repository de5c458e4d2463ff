/*
 * Tracks one outgoing event sent across several connections, keeping the original event, a
 * per-connection slot for it and the sending thread. For a synchronous event, a latch starts at
 * the connection count. Slots for disconnected connections count down at once, and the callback
 * wrappers share the latch for the rest, so waitForComplete returns once the count reaches zero or
 * the timeout passes. clear and paused drain the latch to wake a waiting thread and mark the
 * request complete, and paused also records that a pause ended it.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OutgoingEventMultiplexWrapper {

    private final nEvent originalEvent;
    /**
     * Indexed by connection position. Slots for disconnected connections stay null.
     */
    protected final nEvent[] outgoingEventWrappers;
    private final Thread thread;
    /**
     * Null for non-synchronous events, in which case waiting returns true at once.
     */
    protected final CountDownLatch countDownLatch;
    protected boolean isComplete = false;
    private boolean clear = false;
    private boolean wasPaused = false;

    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent, nEvent[] outEventWrappers) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        // No latch, so waitForComplete returns true at once.
        this.countDownLatch = null;
        this.outgoingEventWrappers = outEventWrappers;
    }

    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.countDownLatch = null;
        // An empty array means there are no per-connection slots.
        this.outgoingEventWrappers = new nEvent[0];
    }

    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous originalEvent, EventProcessor eventProcessor) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        boolean sync = originalEvent.isSynchronous();
        if (sync) {
            // A synchronous event gets one callback wrapper per connected slot, all sharing a
            // latch sized to the connection count. For example, three connections with one down
            // start the latch at 3, and it drops to 2 in the loop below.
            this.outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
            this.countDownLatch = new CountDownLatch(eventProcessor.getCountOfConnections());
        } else {
            this.outgoingEventWrappers = new nEvent[eventProcessor.getCountOfConnections()];
            this.countDownLatch = null;
        }

        for (int i=0; i<eventProcessor.getCountOfConnections(); i++) {
            if (eventProcessor.getClientConnectionsHidden().get(i).isConnected()) {
                if (sync) {
                    this.outgoingEventWrappers[i] = new nSynchronousCallbackWrapper(originalEvent, countDownLatch);
                } else {
                    // Asynchronous events put the same event object in every connected slot.
                    this.outgoingEventWrappers[i] = originalEvent;
                }
            } else {
                HSLogger.println(fLogLevel.WARN,"Could not send event: " + originalEvent.getClass().getSimpleName()
                        + " to: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo() + " as session is not connected.");
                // A connection that will never reply still has to be counted off, or the wait
                // would hang until the timeout.
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }
        }
    }

    /**
     * Adopts wrappers built by the caller and points each non-null one at the given latch, so all
     * of them report to the same counter.
     */
    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous nEvent,
                                         nSynchronousCallbackWrapper[] outEventWrappers, CountDownLatch syncLatch) {
        this.thread = thread;
        this.originalEvent = nEvent;
        this.outgoingEventWrappers = outEventWrappers;
        this.countDownLatch = syncLatch;

        for (nSynchronousCallbackWrapper eventWrapper : outEventWrappers) {
            if (eventWrapper != null) {
                eventWrapper.setCountDownLatch(this.countDownLatch);
            }
        }
    }

    public long getRequestId() {
        if (originalEvent instanceof nSynchronous) {
            return ((nSynchronous)originalEvent).getRequestId();
        }
        else {
            // -1 marks events that carry no request id.
            return -1;
        }
    }

    public nEvent getOriginalEvent() {
        return originalEvent;
    }

    public nEvent[] getOutgoingEventWrappers() {
        return outgoingEventWrappers;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Synchronized with paused, so the flags and the draining are not interleaved between the two.
     */
    synchronized void clear() {
        isComplete = true;
        clear = true;
        clearCountDownLatch();
    }

    synchronized void paused() {
        wasPaused = true;
        isComplete = true;
        clear = true;
        clearCountDownLatch();
    }

    void clearCountDownLatch() {
        if (countDownLatch != null) {
            // Counts down all the way to zero rather than once, so a waiter wakes however many
            // replies are still outstanding.
            while (countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }
        }
    }

    void decreaseCountDownLatch() {
        // Counts off one pending reply. Does nothing without a latch.
        if (countDownLatch != null && countDownLatch.getCount() > 0) {
            countDownLatch.countDown();
        }
    }

    public boolean wasPaused() {
        return wasPaused;
    }

    public boolean isClear() {
        return clear;
    }

    /**
     * The timeout is in milliseconds. Returns false if it passes before the latch reaches zero,
     * and true at once when there is no latch.
     */
    public boolean waitForComplete(long timeOut) throws InterruptedException {
        if (countDownLatch != null) {
            return countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        }
        return true;
    }
}
