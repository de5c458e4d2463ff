/*
 * Walks the events stored on a channel by sending iterate commands to the server and buffering the
 * replies, optionally through a durable that tracks acknowledgements. The constructor registers
 * the iterator with the connection's iterator manager and opens it on the server. getFirst,
 * getLast, getPrev and the getNext family send requests whose replies handleResponse appends to
 * myWindow, and getPublishedEvent drains that window one event at a time, advancing currentIdx and
 * either recording the event for a later ack or rollback or acknowledging it at once. close tells
 * the server, drops the window and unregisters; reconnect reopens the server side at currentIdx.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances are built only by this package or subclasses, since the constructor is protected, and
 * each one stands for one server-side iterator identified by myUniqueId.
 */
public class nChannelIterator
{
    private static final String CLASS_NAME = nChannelIterator.class.getSimpleName();    
    public static final int INFINITE_WINDOW=0;
    public static final int INFINITE_WINDOW_NEW_DURABLE=Integer.MAX_VALUE;

    private static final AtomicLong sUniqueId = new AtomicLong(0L);
    
    /**
     * When true, ack returns without sending anything; for a shared or serial durable each event
     * is instead acknowledged as getPublishedEvent hands it out.
     */
    protected final boolean autoAck;
    
    /**
     * Identifies this iterator in every nChannelIterate sent and in the iterator manager's
     * lookups; it comes from nChannelIterate.generateIteratorUniqueId in the constructor.
     */
    protected final long myUniqueId;

    /**
     * EID the iterator was opened at; getFirst and getLast send it as their position, and
     * currentIdx starts one below it.
     */
    private final long myStartEID;

    /**
     * ID of the durable, or -1 without one; it is sent with every request and is the target of
     * named acks.
     */
    protected final long myNamedId;

    protected final String mySelector;
    protected final nChannel myChannel;
    /**
     * Channel unique id cached at construction; it keys the iterator manager queries and goes into
     * every request.
     */
    protected final long myChannelUniqueIdentifier;
    protected final nDurable myNamedObject;
    /**
     * Created only when a durable is given and registered with it, so it is null exactly when
     * myNamedObject is null; it holds events handed out but not yet acknowledged or rolled back.
     */
    protected final nUnAckedEventManager myUnackedEventManager;
    private final nChannelIteratorManager myChannelIteratorManager;

    /**
     * Events received from the server but not yet returned to the caller, in arrival order; index
     * 0 is the next one getPublishedEvent hands out. processRequest and close clear it, so
     * anything buffered at that point is dropped without being delivered.
     */
    protected final List<nPublished> myWindow = new ArrayList<nPublished>();
    /**
     * True until the first navigation request. While true, getPrev raises currentIdx to the start
     * EID and the first getNextEvents call skips the window and always asks the server.
     */
    protected boolean firstReq=true;

    /**
     * Set once by close and never reset. hasEventsCached, receiveCacheReturnOutstandingRequests,
     * processRequest and getNextEvents refuse to run once it is set, and handleResponse then rolls
     * back events that still arrive.
     */
    protected boolean isClosed=false;

    /**
     * EID of the last event handed out by getPublishedEvent, starting at myStartEID - 1; it is the
     * position sent by getPrev, getNextEvents and reconnect. Example: opened at EID 10, it starts
     * at 9.
     */
    protected long currentIdx;
    
    /**
     * Sets up local state, registers with the connection's iterator manager, then sends an open
     * command and turns a name-already-bound or selector-parse reply into the matching exception.
     */
    protected nChannelIterator(nChannel ch, long eid, String selector, nDurable n, boolean ackflag) throws nNameAlreadyBoundException, nSelectorParserException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (n != null)
        {
            // The durable keeps this manager until close unregisters it.
            myUnackedEventManager = new nUnAckedEventManager();
            n.registerUnackedEventManager(myUnackedEventManager);
        }
        else
            myUnackedEventManager = null;
	myStartEID = eid;
	myChannel=ch;
        myChannelUniqueIdentifier = myChannel.getBaseAttributes().getUniqueId();
        // One below the start so that the first getPrev, which adds one while firstReq is true,
        // asks from myStartEID itself.
        currentIdx=myStartEID-1;
	mySelector=selector;
	autoAck = ackflag;
	
	myUniqueId = nChannelIterate.generateIteratorUniqueId();
	myNamedObject=n;
	if (myNamedObject != null)
        {
	    myNamedId=myNamedObject.getID();
        }
	else
	{
	    myNamedId=-1;
	}	
		
        myChannelIteratorManager=myChannel.getConnectionManager().getChannelIteratorManager();
        // Registered before the open request is written; hasEventsCached and
        // receiveCacheReturnOutstandingRequests later query the manager by channel id and iterator
        // id.
        myChannelIteratorManager.put(this);
        

        // Open command at myStartEID with timeout 0; reconnect sends the same shape with
        // currentIdx instead.
        nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, myStartEID, 0, nChannelIterate.sOpen, mySelector, myNamedId, myUniqueId, autoAck);

        if (ch.getTraceLogger().isInfoEnabled())
        {
            ch.getTraceLogger().info("Creating an iterator. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
        }	
        
        // Blocks for the server's reply; only name-already-bound and selector-parse errors are
        // checked here, and any other reply is not inspected.
        nEvent returnEvent = myChannel.getBaseChannel().writeEvent(pEvent);
	
        nExceptionEventProcessor.checkNameAlreadyBound(returnEvent);
        nExceptionEventProcessor.checkSelectorParser(returnEvent);
    }
    
    /**
     * Retrieves whether there are any events waiting in the internal handler
     * @return true if there are events in the internal handler
     * @throws nIllegalStateException
     */
    public boolean hasEventsCached() throws nIllegalStateException
    {
    	// A closed iterator reports an error rather than false.
    	if (isClosed)
    		throw new nIllegalStateException("Iterator has been closed");
    	
    	// we can start off quickly and see if there are events in the local window
    	if (myWindow.isEmpty() == false)
    		return true;
    	
    	// With an empty window, the manager is asked whether events for this channel and iterator
    	// id are waiting outside it.
    	return myChannelIteratorManager.hasMessagesWaiting(myChannelUniqueIdentifier, myUniqueId);
    }
    
    /**
     * Retrieves any events that are currently in the internal handler and add's them into the list.
     * Also cancels any outstanding requests for this iterator and the events obtained with them are returned in the list also
     * 
     * @param events list that the returned events will be added to
     * @return the number of outstanding requests that were cancelled, else 0 - additional note the value 0 may be returned and still have events in the list
     * @throws nIllegalStateException
     */
    public int receiveCacheReturnOutstandingRequests(List<nConsumeEvent> events) throws nIllegalStateException
    {
    	if (isClosed)
    		throw new nIllegalStateException("Iterator has been closed");
    	
    	// When events is null, null is passed to the manager as well and nothing is converted;
    	// otherwise the caller's list is cleared first, so it holds only this call's events.
    	List<nPublished> localEvents = null;
    	if (events != null)
    	{
    		events.clear();
    		localEvents = new ArrayList<nPublished>();
    	}    	
    	
    	int requestsCancelled = myChannelIteratorManager.receiveCacheReturnOutstandingRequests(myChannelUniqueIdentifier, myUniqueId, localEvents);
    	
    	if (events != null)
    	{
    		if (localEvents.isEmpty() == false)
    		{
		    	// Converted the same way getPublishedEvent does, but without moving currentIdx or
		    	// passing the event to the unacked manager or to auto-ack.
		    	for (nPublished event : localEvents)
		    	{    		
		    		nConsumeEvent retVal = nConsumeEventConverter.nPublishedTonConsumeEvent(event);
		            retVal.setChannel(myChannel.getBaseChannel());
		            retVal.setDurable(myNamedObject);
		            events.add(retVal);
		    	}
    		}
    	}
    	
    	return requestsCancelled;
    }
    
    /**
     * Closes the channel iterator
     */
    public synchronized void close()
    {
        // A second call returns at once; setting the flag first makes later replies go through the
        // closed branch of handleResponse.
        if (isClosed)
        	return;
        else
        	isClosed = true;
        	
        // No close is sent once the channel object is invalid; the local cleanup below still runs.
        if (myChannel.isStoreObjectInvalid() == false)
        {
	        //Close iterator on server
	        nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, 0, 0, nChannelIterate.sClose, null, myNamedId, myUniqueId, autoAck);
	
	        if (myChannel.getTraceLogger().isInfoEnabled())
	        {
	            myChannel.getTraceLogger().info("Closing iterator. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()) +
	                      ", unackedEvents={" + ClientEventTraceLoggerContext.addPubEventsInfo(myWindow) + "}",CLASS_NAME);
	        }	
	
	        // A failed close is logged at debug and swallowed, so the local cleanup below still
	        // runs.
	        try
	        {
	            myChannel.getBaseChannel().writeEvent(pEvent);
	        }
	        catch (Exception e)
	        {
	            nConstants.logger.debug("Closing iterator " + myUniqueId + " failed with: " + e.getMessage(), e);
	        }
        }
        
        // Buffered events are dropped without delivery; nothing is acknowledged for them here.
        myWindow.clear();
        
        myChannelIteratorManager.remove(this);
        
        // Undoes the registration made in the constructor; myUnackedEventManager is non-null
        // whenever myNamedObject is.
        if (myNamedObject != null)
        	myNamedObject.unregisterUnackedEventManager(myUnackedEventManager);
    }
    
    
    
    /**
     * Reopens the server-side iterator at currentIdx, the EID of the last event handed out, rather
     * than at myStartEID, keeping the same iterator id, selector and durable.
     */
    protected void reconnect()
    {
    	if (isClosed)
    		return;
    	
        
        //Reconnect
        nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, 0, nChannelIterate.sOpen, mySelector, myNamedId, myUniqueId, autoAck);

        try
        {
            if (myChannel.getTraceLogger().isTraceEnabled())
            {
                myChannel.getTraceLogger().trace("Reconnecting iterator. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()),CLASS_NAME);
            }

            nEvent returnEvent = myChannel.getBaseChannel().writeEvent(pEvent);
            // Only a name-already-bound reply is checked here.
            nExceptionEventProcessor.checkNameAlreadyBound(returnEvent);            
        }
        catch (nNameAlreadyBoundException e) 
        {
        	// On a name-already-bound reply the error is logged and the iterator is closed, which
        	// sends a close and unregisters it.
        	nConstants.logger.error("Closing iterator " + myUniqueId + " for " + myChannel.getName() + ", reason: " + e.getMessage());
        	
        	nConstants.logger.error(e);
        	
        	this.close();
        	return;
        }
        catch (Exception e) 
        {
        	// ignored
        }
    }

    /**
     * Acknowledges durable event up to the provided eid, if iterator was created with autoAck mode - it would do nothing.
     * 
     * @param eid event id
     * @throws nSecurityException 
     * @throws nChannelNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException  
     */
    public void ack(long eid) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        // Defaults to a non-individual ack with enableSmartAck true, which the durable path passes
        // to the unacked manager when choosing the EIDs to send.
        ack(eid, false, true);
    }

    /**
     * Acknowledges events up to the provided eid, if iterator was created with autoAck mode - it would do nothing.
     * 
     * @param eid the end of range of events id to be acknowledged.
     * @throws nSecurityException 
     * @throws nChannelNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException  
     */
    public synchronized void ack(long eid, boolean isIndividualAck, boolean enableSmartAck) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
    	// Checks only that the channel object is valid; a closed iterator is not rejected here.
    	checkIllegalState();
    	
    	// Auto-ack iterators never send explicit acks; any acking for them happens in
    	// checkForAutoAck as events are handed out.
    	if (autoAck)
    		return;
    	if (myNamedObject != null)
    	{
    		long[] eids;
    		if (myUnackedEventManager != null)
    		{
    			// The manager maps eid, together with enableSmartAck, to the array of EIDs to
    			// acknowledge, and that array is sent as-is.
    			eids = myUnackedEventManager.getEIDs(eid,enableSmartAck);
    		}
    		else
    		{
    			eids = new long[1];
    			eids[0] = eid;
    		}
            if (myChannel.getTraceLogger().isTraceEnabled())
            {
                myChannel.getTraceLogger().trace("Iterator channel named ack invoked. EID=" + eid + ", isIndividualAck=" + isIndividualAck + ", ackPrevious=" + enableSmartAck + ", iteratorId=" + myUniqueId + ClientEventTraceLoggerContext.addDurableInfo(myNamedObject), CLASS_NAME);
            }
    		try
    		{
    			// Sent as a named ack on the durable's id; the third argument is true here, while
    			// checkForAutoAck passes false.
    			myChannel.getChannel().sendNamedAck(eids, myNamedId, true, isIndividualAck);
    		}
    		catch (nIllegalArgumentException e)
    		{
    			// An illegal-argument failure from the channel is reported as an obsolete channel
    			// object.
    			throw new nUnexpectedResponseException("This channel object is obsolete please perform a findChannel and discard this object", e);
    		}
    		// Committed only after the send has returned, so if the send throws, the EIDs stay
    		// tracked by the manager.
    		if (myUnackedEventManager != null)
    			myUnackedEventManager.commit(eids);    		
    	}
    	else
    	{
	        // Without a durable the ack goes out as an iterate command carrying eid, and its reply
	        // is checked by handleResponse like any request.
	        nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, eid, 0, nChannelIterate.sAck, mySelector, myNamedId, myUniqueId, false);
	        if (myChannel.getTraceLogger().isTraceEnabled())
	        {
	            myChannel.getTraceLogger().trace("Iterator channel ack invoked. EID=" + eid + ", isIndividualAck=" + isIndividualAck  + ", ackPrevious=" + enableSmartAck + ", iteratorId=" + myUniqueId + ", requestId=" + pEvent.getRequestId() + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
	        }
	        nEvent returnEvent = myChannel.getBaseChannel().writeEvent(pEvent);
	        try
	        {
	            handleResponse(returnEvent);
	        }
	        catch (Exception e) 
	        {
	            if (myChannel.getTraceLogger().isWarnEnabled())
	            {
	                myChannel.getTraceLogger().warn("Iterator channel ack has failed. reason=" + e.getMessage(), CLASS_NAME, e);
	            }
	            // Logged at warn and rethrown unchanged; Java's precise rethrow limits it to the
	            // checked types handleResponse declares.
	            throw e;
	        }
    	}
    }

    /**
     * Returns whether ack mode of Channel-Iterator is auto.
     * @return autoAck True-Channel-Iterator is in auto ack mode, False-Channel-Iterator isn't in auto ack mode.
     */
    public boolean isAutoAck()
    {
        return autoAck;
    }
    
    /**
     * Rollback all unacknowledged events on given store channel
     * @throws nRequestTimedOutException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nSecurityException 
     * @throws nRealmNotFoundException 
     * @throws nUnexpectedResponseException
     * @throws nChannelNotFoundException 
     * @throws nSelectorParserException  
     */
    public synchronized void rollback() throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nSecurityException, nUnexpectedResponseException, nChannelNotFoundException, nSelectorParserException
    {
    	// Passes Long.MAX_VALUE, the largest EID a long can hold, as the end of the range.
    	rollback(Long.MAX_VALUE);
    }
    
    /**
     * @param eid the end of range of unacknowledged event ids to be rolled back
     * @throws nRequestTimedOutException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nSecurityException 
     * @throws nRealmNotFoundException 
     * @throws nUnexpectedResponseException
     * @throws nChannelNotFoundException 
     * @throws nSelectorParserException  
     */
    public synchronized void rollback(long eid) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nSecurityException, nUnexpectedResponseException, nChannelNotFoundException, nSelectorParserException
    {
    	// Only a shared or serial durable on a valid channel rolls back; in every other case the
    	// call does nothing and raises no error. myUnackedEventManager is non-null here because a
    	// durable was given.
    	if ((!myChannel.isStoreObjectInvalid()) && (myNamedObject != null) && (myNamedObject.isShared() || myNamedObject.isSerial()))
    	{
    		// Smart mode is always on for rollback; an empty result sends no request.
    		long[] eids = myUnackedEventManager.getEIDs(eid,true);
    		if (eids.length == 0)
    			return;
            // This form of nChannelIterate carries the EID array instead of a position and
            // selector.
            nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, nChannelIterate.sRollback, myNamedObject.getID(), myUniqueId, eids);
            if (myChannel.getTraceLogger().isInfoEnabled())
            {
                myChannel.getTraceLogger().info("Channel iterator rollback invoked. iteratorId=" + myUniqueId + ", nameId=" + myNamedObject.getID() + ", requestId=" + pEvent.getRequestId() + ", " + ClientEventTraceLoggerContext.eidFormat(eids) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
            }
            nEvent returnEvent = myChannel.getBaseChannel().writeEvent(pEvent);
            try
            {
                // A reply echoing the rollback command makes handleResponse commit its ack events
                // to the unacked manager, as ack does after a send.
                handleResponse(returnEvent);
            }
            catch (Exception e) 
            {
                if (myChannel.getTraceLogger().isWarnEnabled())
                {
                    myChannel.getTraceLogger().warn("Channel iterator rollback failed. reason=" + e.getMessage(), CLASS_NAME, e); 
                }
                throw e;
            }
    	}
    }
    
    /**
     * Returns the first event in the channel<br>
     * If no events are available null is returned<br>
     * 
     * @return the first event or null if unavailable
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     */
    public synchronized nConsumeEvent getFirst() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
    	// Sends the start EID with the first command; processRequest discards any prefetched
    	// window before the request.
    	return processRequest(nChannelIterate.sFirst, myStartEID);
    }
    
    /**
     * Returns the last event in the channel <br>
     * If no events are available null is returned<br>
     * 
     * @return the last event or null if unavailable
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     */
    public synchronized nConsumeEvent getLast() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
    	// Same start EID as getFirst; only the command differs.
    	return processRequest(nChannelIterate.sLast, myStartEID);
    }
    
    /**
     * Returns the event before the last obtained event.
     * If no events are available null is returned
     * 
     * @return the previous event in the channel
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     */
    public synchronized nConsumeEvent getPrev() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
    	// Before any request currentIdx is myStartEID - 1, so it is raised once to the start.
    	// Example: opened at 10, currentIdx goes from 9 to 10 and sPrev is sent with 10; later
    	// calls send the EID of the last event handed out.
    	if (firstReq)
    	{
    		this.currentIdx++;    
    	}
    	return processRequest(nChannelIterate.sPrev, this.currentIdx);
    }
    
    /**
     * Shared path for the single-event commands: validate, drop the window, send, buffer the reply
     * and return its head.
     */
    private nConsumeEvent processRequest(int command, long eid) throws nUnexpectedResponseException, nRealmNotFoundException, nSecurityException, nChannelNotFoundException, nSelectorParserException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
    	if (firstReq)
    	{
    		// Clearing it here means a later getNextEvents reads any remaining window first
    		// instead of going straight to the server.
    		firstReq=false;
    	}
    	
    	checkIllegalState();
    	
    	checkClosedState();
    	
    	// Earlier prefetched events are dropped so the returned event comes only from this reply;
    	// they were never handed out, so none had reached the unacked manager.
    	myWindow.clear();

        nChannelIterate pEvent = new nChannelIterate(myChannelUniqueIdentifier, eid, 0, command, mySelector, myNamedId, myUniqueId, autoAck);
        if (myChannel.getTraceLogger().isInfoEnabled())
        {
            myChannel.getTraceLogger().info("Channel iterator sending request to server. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent), CLASS_NAME);
        }
        
        nEvent retevent=myChannel.getBaseChannel().writeEvent(pEvent);

        // Fills myWindow from the reply or throws the error the reply carries.
        handleResponse(retevent);
   
        // Returns null when the reply carried no event.
        return getPublishedEvent();
    }

    /**
     * @return the next event in the channel
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException 
     */
    public nConsumeEvent getNext() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        // Any nRequestTimedOutException, including one carried back in the server's reply, is
        // turned into null.
        try
        {
            return getNext(-1);
        }
        catch(nRequestTimedOutException ex)
        {
            return null;
        }
    }

    /**
     * @param timeOut
     * @return Next on the iterator
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException 
     */
    public nConsumeEvent getNext(long timeOut) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        try
        {
            // Asks for exactly one event, so the size check in getNextEvents cannot fail and the
            // nIllegalArgumentException catch is there only to satisfy the checked signature.
            List<nConsumeEvent> events = getNextEvents(1, timeOut);

            // getNextEvents returns null when nothing arrived; either way the caller gets null.
            if (events != null && events.size() > 0)
            {
                return events.get(0);
            }
            else
            {
                return null;
            }
        }
        catch (nIllegalArgumentException e)
        {
            /* This should never happen */
            return null;
        }
    }

    /**
     * @param prefetchSize
     * @return the next set of events in the channel
     * @throws nSessionNotConnectedException
     * @throws nSelectorParserException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRealmNotFoundException
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSecurityException
     * @throws nIllegalArgumentException if prefetch size value is invalid
     */
    public List<nConsumeEvent> getNextEvents(int prefetchSize) throws nSessionNotConnectedException, nSelectorParserException, nSessionPausedException, nUnexpectedResponseException, nRealmNotFoundException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException, nIllegalArgumentException
    {
        // Timeout -1 means an empty reply yields null instead of nRequestTimedOutException.
        return getNextEvents(prefetchSize, -1L);
    }

    /**
     * @param prefetchSize
     * @param timeout
     * @return Next set of events in channel
     * @throws nSessionNotConnectedException
     * @throws nSelectorParserException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRealmNotFoundException
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSecurityException
     * @throws nIllegalArgumentException if prefetch size value is invalid
     */
    public List<nConsumeEvent> getNextEvents(int prefetchSize, long timeout) throws nRequestTimedOutException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException, nRealmNotFoundException, nSecurityException, nChannelNotFoundException, nSelectorParserException, nIllegalArgumentException
    {
    	// Validity and closed checks run outside the lock and before the size check.
    	checkIllegalState();
    	
    	checkClosedState();
    	
        if (prefetchSize < 1)
        {
            throw new nIllegalArgumentException("Prefetch size value is invalid: " + prefetchSize);
        }
        if (myChannel.getTraceLogger().isTraceEnabled())
        {
        	myChannel.getTraceLogger().trace("Channel iterator getNextEvents invoked. prefetchSize=" + prefetchSize + ",  iteratorId=" + myUniqueId + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
        }

        nChannelIterate pEvent;
        // The lock covers only the window access and building the request; the blocking write
        // below runs without it, so close, ack and the other synchronized methods are not held up
        // while waiting for the server.
        synchronized (this)
        {	
		    // The first call always goes to the server, even if the window holds events.
		    if (firstReq)
	        {
	    	    firstReq=false;
	        }
	        else
	        {
	            // Later calls are served from the window whenever it has events, with no server
	            // round trip.
	            List<nConsumeEvent> cEvents = getLocalEvents(prefetchSize);
	            if (cEvents != null)
	            {
	                return cEvents;
	            }
	        }
	    	
	    	// Asks from currentIdx for up to prefetchSize events, passing the caller's timeout to
	    	// the server.
	    	pEvent = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, timeout, nChannelIterate.sNext, mySelector, myNamedId, myUniqueId, autoAck,prefetchSize);
		}
        
        // Start time in fTimer ticks, compared below with the delay threshold derived from
        // timeout.
        long requestStartTime=fTimer.getTicks();
        
        nEvent retevent=null;
        try
        {
            if (myChannel.getTraceLogger().isTraceEnabled())
            {
                myChannel.getTraceLogger().trace("Iterator requesting new events from server. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()),CLASS_NAME);
            }
 
        	// The client-side wait is RequestTimeoutHelper.getResetTimeout(timeout), not the raw
        	// timeout.
        	retevent=myChannel.getBaseChannel().writeEvent(pEvent, RequestTimeoutHelper.getResetTimeout(timeout));
            
            // A reply slower than the delay threshold is only logged, at warn and fatal; it is
            // still processed.
            if (fTimer.getTicks() - requestStartTime > RequestTimeoutHelper.getDelayTimeout(timeout))
            {
                if (myChannel.getTraceLogger().isWarnEnabled())
                {
                    myChannel.getTraceLogger().warn("Channel iterate event is delayed. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()) + ", elapsedTime=" + (fTimer.getTicks() - requestStartTime), CLASS_NAME);
                }
                nConstants.logger.fatal("Channel Iterator> Channel iterate event with ID " + pEvent.getRequestId() + " is delayed for channel " + myChannel.getName() +
                              ", session ID " + Long.toHexString(myChannel.getConnectionManager().getServerProvidedSessionID()) +
                              ", connection " + myChannel.getConnectionManager().getLocalHostAndPort() +
                              ", elapsed time ms " + (fTimer.getTicks() - requestStartTime));
            }
        }
        catch (nRequestTimedOutException e)
        {
            if (myChannel.getTraceLogger().isWarnEnabled())
            {
                myChannel.getTraceLogger().warn("Resetting client connection because channel iterate timed out. " + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME, e);
            }
            nConstants.logger.fatal("Channel Iterator> Resetting client connection because request with ID " + pEvent.getRequestId() + " timed out for channel " + myChannel.getName() +
                          ", session ID " + Long.toHexString(myChannel.getConnectionManager().getServerProvidedSessionID()) +
                          ", connection " + myChannel.getConnectionManager().getLocalHostAndPort());
            // On a client-side timeout the whole connection is reset. retevent stays null, so
            // handleResponse below does nothing and the call ends through the empty-window path.
            myChannel.getConnectionManager().resetConnection();
        } 
        // Relocked to merge the reply into the window; another thread may drain it between this
        // block and the earlier one.
        synchronized (this)
        {
	        handleResponse(retevent);
	        
	        // Returns at most prefetchSize events; any extras stay in the window for the next
	        // call.
	        List<nConsumeEvent> cEvents = getLocalEvents(prefetchSize);
	        if (cEvents != null)
	        {
	        	return cEvents;
	        }
	        
	        // With nothing to return, a positive timeout raises nRequestTimedOutException, while 0
	        // or a negative one returns null.
	        if (timeout > 0)
	        {
                if (myChannel.getTraceLogger().isWarnEnabled())
                {
                    myChannel.getTraceLogger().warn("Channel iterate time out exceeded. {" + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
                }
	        	throw new nRequestTimedOutException("Time out exceeded : " + timeout);
	        }
	        else
	        {
                if (myChannel.getTraceLogger().isWarnEnabled())
                {
                    myChannel.getTraceLogger().warn("Timed out on getNextEvents request . {" + ClientEventTraceLoggerContext.addChannelIterateInfo(pEvent) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
                }
	        	return null;
	        }
        }
    }
    
    /**
     * Hands out up to prefetchSize events from the window via getPublishedEvent, so each one
     * advances currentIdx and is tracked or auto-acked. Example: 5 buffered and prefetchSize 3
     * gives a list of 3 and leaves 2. Returns null, not an empty list, when the window is empty,
     * which callers take as the signal to ask the server.
     */
    private List<nConsumeEvent> getLocalEvents(int prefetchSize) throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {

        if (!myWindow.isEmpty())
        {
            if (myChannel.getTraceLogger().isInfoEnabled())
            {
                myChannel.getTraceLogger().info("Returning ArrayList<nConsumeEvent> to client. events={" + ClientEventTraceLoggerContext.addPubEventsInfo(myWindow) + "}" + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
            }
            ArrayList<nConsumeEvent> retEvents = new ArrayList<>();
            
            int max = Math.min(myWindow.size(),prefetchSize);
            
            for (int i=0;i<max;i++)
            {
                retEvents.add(getPublishedEvent());	
            }

            return Collections.unmodifiableList(retEvents);
        }
        
        return null;
    }

    /**
     * Takes a response that came back asynchronously through a ChannelIteratorCallback.
     */
    synchronized void handleAsyncResponse(nEvent event) throws nSecurityException, nUnexpectedResponseException, nSelectorParserException, nRealmNotFoundException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
        // Takes the object's lock so a reply delivered here cannot interleave with the
        // synchronized window reads and writes.
        handleResponse(event);
    }

    /**
     * Applies one server reply: nothing for null, a rollback of the carried event when closed,
     * window or unacked updates for iterate and named-ack replies, and an exception for anything
     * else.
     */
    protected void handleResponse(nEvent event) throws nSecurityException, nUnexpectedResponseException, nSelectorParserException, nRealmNotFoundException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
                                
    	// A null reply, such as the one left by a timed-out write in getNextEvents, is ignored.
    	if (event == null)
    		return;
    	
    	// if it's closed then roll back the event carried by the response
    	if (isClosed)
    	{
	    	// Every error from this rollback is logged or ignored rather than thrown.
	    	try
	    	{
	    		nPublished published=null;
	    		if (event instanceof nChannelIterate)
	    		{
	    			nChannelIterate ci = (nChannelIterate)event;
	    			published=ci.getEvent();
	    		}
	    		else if (event instanceof nPopQueue)
	    		{
	    			nPopQueue q = (nPopQueue)event;
	    			published=q.getEvent();
	    		}
	    		
	    		// An EID of -1 causes no rollback; otherwise rollback runs with that EID as the
	    		// end of the range, and it does nothing unless the durable is shared or serial.
	    		if (published != null && published.getEID() != -1)
	    			rollback(published.getEID());
	    	}
	    	catch (nRequestTimedOutException e)
	    	{
	    		nConstants.logger.warn("Iterator closed, request timed out when trying to rollback events.");
	    	}
	    	catch (nSessionNotConnectedException e)
	    	{
	    		// ignored
	    	}
	    	catch (nSessionPausedException e)
	    	{
	    		nConstants.logger.warn("Session has been paused after iterator is closed.");
	    	}
	    	catch (Exception e)
	    	{
	    		nConstants.logger.warn("Iterator closed, exception was raised.", e);
	    	}
	
	    	// After close, the reply is never added to the window.
	    	return;
    	}
    	
    	if (event.getId() == nEventFactory.CHANNEL_ITERATE)
        {                                        
            nChannelIterate p = (nChannelIterate) event;
            
            // A rollback reply adds nothing to the window; its ack events are committed to the
            // unacked manager.
            if (p.getCommand() == nChannelIterate.sRollback)
            {
            	if (myUnackedEventManager != null)
            		myUnackedEventManager.commit(p.getAckEvents());
            }
            else if (p.getEvents() != null)
            {
        	
                if (myChannel.getTraceLogger().isInfoEnabled())
                {
                    myChannel.getTraceLogger().info("Channel Iterate request successful. Received " + ClientEventTraceLoggerContext.addChannelIterateInfo(p) , CLASS_NAME);
                }
                
                // Multi-event replies, as for prefetch requests, are appended in order after
                // anything still buffered.
                myWindow.addAll(p.getEvents());
            }
            else
            {
                // Single-event reply; if it carries no event, the window is left unchanged.
                nPublished pEvent = p.getEvent();
                
                if (pEvent != null)
                {
	                if (myChannel.getTraceLogger().isInfoEnabled())
	                {
	                    myChannel.getTraceLogger().info("Channel Iterate getNext request successful. Received " + ClientEventTraceLoggerContext.addChannelIterateInfo(p), CLASS_NAME);
	                }
	                myWindow.add(pEvent);
                }
            }
        }
    	else if (event.getId() == nEventFactory.ACK_NAMEDSUB)
    	{
    		// Named-ack replies commit the acknowledged EIDs to the unacked manager.
    		nAckEvent p = (nAckEvent)event;
    		if (myUnackedEventManager != null)
    			myUnackedEventManager.commit(p.getEIDs());
    	}
    	else
    	{
            // Any other reply is treated as an error: each check throws its exception if the reply
            // matches, and a reply that matches none becomes nUnexpectedResponseException.
            try
            {
                nExceptionEventProcessor.checkSecurityException(event);
                try
                {
                    nExceptionEventProcessor.checkChannelNotFound(event);
                }
                catch (nChannelNotFoundException e)
                {
                    // Logged with the channel name before rethrowing.
                    nConstants.logger.log("Can not locate channel : "+myChannel.getName());
                    throw e;
                }
                
                nExceptionEventProcessor.checkSessionPausedException(event);
                nExceptionEventProcessor.checkSessionNotConnectedException(event);
                nExceptionEventProcessor.checkRequestTimeoutException(event);
                nExceptionEventProcessor.checkRealmNotFound(event);
                nExceptionEventProcessor.checkSelectorParser(event);
                
                nConstants.logger.log("nChannelIterator received a response from an unexpected type: "+event.getClass().getName());
                
                
                throw new nUnexpectedResponseException("channelIterator - " + event.getClass().getName());
            }
            catch (Exception e) 
            {
                if (myChannel.getTraceLogger().isWarnEnabled())
                {
                    myChannel.getTraceLogger().warn("Channel iterate request failed. reason=" + e.getMessage(), CLASS_NAME, e);
                }
                // Every failure here is logged at warn and rethrown unchanged.
                throw e;
            }
    	}
    }
    
    /**
     * Removes the head of the window and makes its EID the new currentIdx, so the next getPrev,
     * getNextEvents request or reconnect starts from it. Returns null when the window is empty.
     */
    private synchronized nConsumeEvent getPublishedEvent() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (myWindow.size() > 0)
        {        	
            nPublished pe = myWindow.remove(0);
            currentIdx=pe.getEID();
            nConsumeEvent retVal = nConsumeEventConverter.nPublishedTonConsumeEvent(pe);
            retVal.setChannel(myChannel.getBaseChannel());
            retVal.setDurable(myNamedObject);
            // Manual-ack iterators with a durable record the event so ack and rollback can find
            // it; every other case goes through checkForAutoAck, which sends nothing without
            // auto-ack and a shared or serial durable.
            if (!autoAck && myUnackedEventManager != null)
            {
            	myUnackedEventManager.receivedEvent(retVal);
            }
            else
            {
            	checkForAutoAck(retVal);
            }
            return retVal;
        }

        return null;
    }
    
	private void checkForAutoAck(nConsumeEvent event) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Acks only in auto-ack mode on a shared or serial durable; other durables, and channels
		// without one, send nothing.
		if (isAutoAck() && myNamedObject != null && (myNamedObject.isShared() || myNamedObject.isSerial()))
    	{
    		long[] eids = new long[1];
    		eids[0] = event.getEventID();
            if (myChannel.getTraceLogger().isTraceEnabled())
            {
                myChannel.getTraceLogger().trace("Auto acknowledging event on iterator. iteratorId=" + myUniqueId  + ", " + ClientEventTraceLoggerContext.eidFormat(eids[0]) +ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
            }
    		try
    		{
    			// One named ack per event handed out, with the third argument false where ack
    			// passes true, and the fourth true.
    			myChannel.getChannel().sendNamedAck(eids, myNamedId, false, true);
    		}
    		catch (nIllegalArgumentException e)
    		{
    			// Same mapping to an obsolete-channel error as in ack.
    			throw new nUnexpectedResponseException("This channel object is obsolete please perform a findChannel and discard this object", e);
    		}    		
    	}
	}
	
    /**
     * Fails the request once the channel object is invalid; the cause is an nIllegalStateException
     * with the same message.
     */
    private void checkIllegalState() throws nUnexpectedResponseException 
    {
        if (myChannel.isStoreObjectInvalid())
            throw new nUnexpectedResponseException("This channel object is obsolete please perform a findChannel and discard this object", new nIllegalStateException("This channel object is obsolete please perform a findChannel and discard this object"));
    }
    
    /**
     * Used by processRequest and getNextEvents; it reports nUnexpectedResponseException, while
     * hasEventsCached and receiveCacheReturnOutstandingRequests throw nIllegalStateException
     * directly.
     */
    private void checkClosedState() throws nUnexpectedResponseException
    {
    	if (isClosed)
    	{
    		throw new nUnexpectedResponseException("Iterator has been closed", new nIllegalStateException("Iterator has been closed"));
    	}
    }
}
