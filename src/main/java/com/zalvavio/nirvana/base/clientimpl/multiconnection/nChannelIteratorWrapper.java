/*
 * Extends the client iterator for use on one connection of a multi-connection store.
 * getNextWrapped builds the next iterate request from the current position without sending it.
 * processResponse runs a server reply through the inherited handling, then drains the event
 * window, advancing currentIdx and either recording each event for a later ack or acknowledging it
 * at once. The storeEventMappings flag is only carried here; SynchronousEventConsumerManager reads
 * it when handing iterate events to the store group.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * The iterator wrapper
 */
public class nChannelIteratorWrapper extends nChannelIterator
{
    /**
     * The store manager
     */
    private final nStoreManagerHelper storeManagerHelper;
    
    /**
     * flag whether we should store the nEventID->SessionID mappings or not
     */
    private final boolean storeEventMappings;
    
    /**
     * Constructor 
     * @param manager The manager
     * @param session The given channel 
     * @param iteratorId The iterator id
     * @param selector The selector
     * @param durable The durable
     * @param autoAck The auto ack flag
     * @param storeEventMappings The event mappings
     * @throws nNameAlreadyBoundException The nNameAlreadyBoundException
     * @throws nSelectorParserException The nSelectorParserException
     * @throws nUnexpectedResponseException The nUnexpectedResponseException
     * @throws nSessionPausedException The nSessionPausedException
     * @throws nSessionNotConnectedException The nSessionNotConnectedException
     * @throws nRequestTimedOutException The nRequestTimedOutException
     */
    public nChannelIteratorWrapper(nStoreManagerImpl manager, nChannel session, long iteratorId, String selector, nDurable durable, boolean autoAck, boolean storeEventMappings) throws nNameAlreadyBoundException, nSelectorParserException, nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException 
    {
        super(session, iteratorId, selector, durable, autoAck);
        // Only the helper is kept from the manager; checkForAutoAck uses it to reach the base
        // channel for acks.
        storeManagerHelper = manager.getStoreManagerHelper();
        this.storeEventMappings = storeEventMappings;
    }
    
    /**
     * Returns null without touching any state when the session is disconnected, which
     * requestIterateEvent treats as no request for this connection.
     */
    public nChannelIterate getNextWrapped(long timeout, int prefetchSize)
    {
        if (myChannel.getSession().isConnected() == false)
            return null;
        nChannelIterate cloneIterate = null;
        // The lock makes the position, selector and ids be read together; the request starts at
        // currentIdx, which processResponse advances.
        synchronized(this)
        {
            // The first call clears firstReq; the request built afterwards is the same either way.
            if(firstReq)
            {
                firstReq=false;
            }
            cloneIterate = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, timeout, 2, mySelector, myNamedId, myUniqueId, autoAck, prefetchSize);
        }
        return cloneIterate;
    }
    
    public void processResponse(nChannelIterate iterResponse)
    {
        try
        {
            // Errors from the inherited response handling are dropped, so the window below is
            // still drained with whatever it holds.
            super.handleResponse(iterResponse);
        }
        catch (nSecurityException | nUnexpectedResponseException | nSelectorParserException | nChannelNotFoundException
                | nRealmNotFoundException | nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException e1)
        {
            // ignored
        }
        
        // Events leave the window in order, so currentIdx ends at the EID of the last one and the
        // next getNextWrapped asks from there.
        while (!myWindow.isEmpty())
        {
            nPublished evt = myWindow.remove(0);
            currentIdx = evt.getEID();
            // Without auto-ack and with an unacked-event manager, each event is recorded for a
            // later ack; otherwise checkForAutoAck decides whether to acknowledge it now.
            if (!autoAck && myUnackedEventManager != null)
                myUnackedEventManager.receivedEvent(evt);
            else
            {
                try
                {
                    checkForAutoAck(evt);
                }
                catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException e)
                {
                    HSLogger.println(fLogLevel.ERROR, "Exception while processing event: " + iterResponse.getClass().getName()
                            + " exception message: " + e.getMessage(), e);
                    // An ack failure is logged and rethrown unchecked, which stops the drain and
                    // leaves the later events in the window.
                    throw new UnsupportedOperationException(e);
                }
            }
        }
        
    }
    protected void checkForAutoAck(nPublished event) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        // Acknowledges only for auto-ack iterators on shared or serial named objects and sends
        // nothing for others; each ack names a single EID and is written through the base channel
        // the helper finds for this channel.
        if (isAutoAck() && myNamedObject != null &&
                (myNamedObject.isShared() || myNamedObject.isSerial()))
        {
            long eids[] = new long[1];
            eids[0] = event.getEID();
            nAckEvent ack = new nAckEvent(myChannelUniqueIdentifier, -1, myNamedId, eids, true, true);
            com.zalvavio.nirvana.client.nChannelImpl bc = storeManagerHelper.getBaseChannel(myChannel);
            bc.writeEvent(ack);
        }
    }
    
    /**
     * Read by SynchronousEventConsumerManager and passed to the store group with every iterate
     * event it allocates.
     */
    public boolean isStoreEventMappings()
    {
        return storeEventMappings;
    }
}
