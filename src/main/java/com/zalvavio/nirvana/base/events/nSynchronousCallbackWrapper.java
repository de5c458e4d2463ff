package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps an outbound synchronous event and acts as its request callback, storing the response event and
 * counting down an optional latch when it arrives.
 */
public class nSynchronousCallbackWrapper extends nSynchronous implements nRequestCallback
{
    /**
     * Outbound event
     */
    protected nSynchronous outboundEvent;
    /**
     * CountDownLatch
     */
    protected CountDownLatch countDownLatch;
    /**
     * Inbound event
     */
    protected nEvent inboundEvent;

    // constructors

    /**
     * Constructor without a latch
     * 
     * @param anEvent
     */
    public nSynchronousCallbackWrapper( nSynchronous anEvent )
    {
        this( anEvent, null );
    }

    /**
     * CountDownLatch based
     * 
     * @param anEvent
     * @param aLatch
     */
    public nSynchronousCallbackWrapper( nSynchronous anEvent, CountDownLatch aLatch )
    {
        // The wrapper's own request id from super is never used: getId and getRequestId are
        // redirected to the wrapped event.
        super( anEvent.getId() );
        outboundEvent = anEvent;
        countDownLatch = aLatch;
        // Registers itself as the callback so the response reaches response() below.
        setCallback( this );
    }

    // functional

    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    @Override
    public int getId()
    {
        return outboundEvent.getId();
    }

    @Override
    public int getRequestId()
    {
        return outboundEvent.getRequestId();
    }

    // callback
    @Override
    public synchronized void response( nEvent requestEvent, nEvent responseEvent )
    {
        // Stores the response before counting down so a waiter released by the latch always sees
        // it; both happen under this object's lock.
        inboundEvent = responseEvent;
        if (countDownLatch != null)
        {
            countDownLatch.countDown();
        }
    }

    // proxy
    @Override
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        // Writes the wrapped event's bytes, so on the wire it is the wrapped event, not the
        // wrapper.
        outboundEvent.performWrite( aStream );
    }

    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        // Responses are delivered through response(), never decoded into a wrapper.
        throw new UnsupportedOperationException( "Not a currently supported operation as this is a wrapper" );
    }

    @Override
    public String getEventName()
    {
        return outboundEvent.getEventName();
    }

    // accessor

    /**
     * Get inbound event
     * 
     * @return inbound
     */
    public synchronized nEvent getInboundEvent()
    {
        return inboundEvent;
    }

    /**
     * Set the latch
     * 
     * @param aLatch
     */
    public synchronized void setCountDownLatch( CountDownLatch aLatch )
    {
        countDownLatch = aLatch;
    }

    /**
     * Check inbound event, set passed in latch. Returns true if inboundEvent already set
     * 
     * @param aLatch
     * @return true if the inbound event is already set
     */
    public synchronized boolean checkEventAndSetCountDownLatch( CountDownLatch aLatch )
    {
        if (inboundEvent == null)
        {
            countDownLatch = aLatch;
            return false;
        }
        return true;
    }
}
