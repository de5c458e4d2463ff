package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A nQueueSyncReader can be used to retrieve events from a queue inside the
 * server in a manual blocking way.
 */

public class nQueueSyncReader extends nQueueReader
{
    private static final String CLASS_NAME = nQueueSyncReader.class.getSimpleName();
    /**
     * The close request always uses this fixed 10 second limit, not the context timeout.
     */
    protected final long READER_CLOSE_TIMEOUT = 10 * 1000; // 10 seconds
    private boolean isAutoAck = true;
    private nQueueReaderManager queueReaderManager; // The reader manager
                                                    // responsible for the
                                                    // comms.
    /**
     * 
     * <P>
     * Creates a new reader on the given queue.
     * <P>
     * 
     * @param myQueue
     * @param context
     * @param qReaderManager
     */
    nQueueSyncReader(nQueue myQueue, nQueueReaderContext context, nQueueReaderManager qReaderManager)
    {
        // No event manager is passed here, so commit and rollback through this reader would
        // dereference null.
        this(myQueue, context, null, qReaderManager);
    }

    /**
     * <P>
     * Creates a new reader on the given queue.
     * <P>
     * 
     * @param q
     * @param context
     * @param ueM
     * @param qReaderManager
     */
    protected nQueueSyncReader(nQueue q, nQueueReaderContext context, nUnAckedEventManager ueM, nQueueReaderManager qReaderManager)
    {
        super(q, context, ueM);
        this.queueReaderManager = qReaderManager;
    }

    /**
     * <P>
     * This command pops a single event from the queue in a synchronous manner
     * that matches the selector within the reader context.
     * <P>
     * This call will block until there is data to be processed.
     * <P>
     * 
     * @return Event from queue
     * @throws nIllegalStateException
     * @throws nSecurityException
     * @throws nSessionPausedException
     */
    public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // A timeout of -1 is passed through to the pop request, as in popEvents(int).
        return pop(-1, myContext.getSelector());
    }

    /**
     * <P>
     * This command pops a single event from the queue in a synchronous manner
     * that matches the selector within the reader context.
     * <P>
     * This call will block approximatly until there is data or the timout value
     * provided is reached.
     * <P>
     * 
     * @param eventPopTimeout How long to wait for an event to arrive before
     *            timing out.
     * @return Event from queue
     * @throws nIllegalStateException
     * @throws nSecurityException
     * @throws nSessionPausedException
     */
    public final nConsumeEvent pop(long eventPopTimeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        return pop(eventPopTimeout, myContext.getSelector());
    }

    /**
     * <P>
     * This command pops a single event from the queue in a synchronous manner
     * that matches the selector defined by the user.
     * <P>
     * This call will block approximately until there is data or the timout value
     * provided is reached.
     * <P>
     * 
     * @param eventPopTimeout How long to wait for an event to arrive before timing out.
     * @param selector Selector to filter events on
     * @return Event from queue
     * @throws nIllegalStateException
     * @throws nSecurityException
     * @throws nSessionPausedException
     */
    public nConsumeEvent pop(long eventPopTimeout, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        nConsumeEvent eventToReturn = null;
        try
        {
            // A prefetch of 1 can never fail validation, so the swallowed exception below can only
            // be the closed or invalid reader check being bypassed; a null result means nothing
            // was popped.
            List<nConsumeEvent> cnsmevts = popEvents(1, eventPopTimeout, selector);
            if ((cnsmevts != null) && (cnsmevts.size() > 0))
            {
                    eventToReturn = cnsmevts.get(0);
            }
        }
        catch (nIllegalArgumentException e)
        {
            // Nothing
        }
        return eventToReturn;
    }
    
    /**
	 * <p>
	 * A blocking method to pop an event from the queue. This method allows to retrieve multiple events from the server.
	 * </p>
	 * 
	 * <p>
	 * The call will block until there is at least 1 event to return.
	 * </p>
	 * 
	 * <p>
	 * This version handles multiple event retrieval. If after the blocking point have been passed the server does contain more 
	 * then a 1 event matching the reader selector then all the available (up to the <code>prefetchSize</code>) are returned otherwise
	 * just 1 will be returned.
	 * </p>
	 * 
	 * @param prefetchSize the number of events to retrieve on each call
	 * 
	 * @return a list of retrieved events or null if the operation was not successful
	 * 
	 * @throws nSecurityException
	 * @throws nIllegalStateException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nIllegalArgumentException if the supplied prefetchSize is < 1
	 */
	public List<nConsumeEvent> popEvents(int prefetchSize) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException, nIllegalArgumentException
	{
		return popEvents(prefetchSize, -1, myContext.getSelector());
	}	

	/**
	 * <p>
	 * A blocking method to pop an event from the queue. This method allows to retrieve multiple events from the server.
	 * </p>
	 * 
	 * <p>
	 * The call will block until there is at least 1 event to return or until the timeout is reached.
	 * </p>
	 * 
	 * <p>
	 * This version handles multiple event retrieval. If after the blocking point have been passed the server does contain more 
	 * then a 1 event matching the reader selector then all the available (up to the <code>prefetchSize</code>) are returned otherwise
	 * just 1 will be returned.
	 * </p>
	 * 
	 * @param prefetchSize the number of events to retrieve on each call
	 * @param timeout the amount of time in ms to wait for an event to be returned 
	 * 
	 * @return a list of retrieved events or null if the operation was not successful
	 * 
	 * @throws nSecurityException
	 * @throws nIllegalStateException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nIllegalArgumentException if the supplied prefetchSize is < 1
	 */
	public List<nConsumeEvent> popEvents(int prefetchSize, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException, nIllegalArgumentException
	{
		return popEvents(prefetchSize, timeout, myContext.getSelector());
	}
	
	/**
	 * <p>
	 * A blocking method to pop an event from the queue. This method allows to retrieve multiple events from the server.
	 * </p>
	 * 
	 * <p>
	 * The call will block until there is at least 1 event to return or until the timeout is reached.
	 * </p>
	 * 
	 * <p>
	 * This version allows to handle multiple event retrieval as well as allows to alter the retrieval selector. If after the blocking point have been passed 
	 * the server does contain more then a 1 event matching the specified selector then all the available (up to the <code>prefetchSize</code>) 
	 * are returned otherwise just 1 will be returned.
	 * </p>
	 * 
	 * @param prefetchSize the number of events to retrieve on each call
	 * @param timeout the amount of time in ms to wait for an event to be returned 
	 * @param selector the specific selector to use for this retrieval
	 * 
	 * @return a list of retrieved events or null if the operation was not successful
	 * 
	 * @throws nSecurityException
	 * @throws nIllegalStateException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nIllegalArgumentException if the supplied prefetchSize is < 1
	 */
	public List<nConsumeEvent> popEvents(int prefetchSize, long timeout, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException, nIllegalArgumentException
	{
		// Checked before taking the monitor, so a closed reader fails without sending a request.
		testClosed();
		if (prefetchSize < 1)
		{
			throw new nIllegalArgumentException("Prefetch size value is invalid: "+prefetchSize);
		}
		
		// Holds this reader's monitor for the whole round trip, so pops on one reader are
		// serialised, and they also block commit-retry waits that synchronise on this reader.
		synchronized (this)
		{
			nPopQueue pq = new nPopQueue(myQueue.getBaseAttributes(), nPopQueueCommand.POP, selector, myUniqueReaderId);
			pq.setTimeout(timeout);
			pq.setPrefetchSize(prefetchSize);
			// Sent with every request, so a change to auto-ack takes effect on the next pop.
			pq.setAutoAck(isAutoAck());

			nEvent event = null;
			long requestStartTime = fTimer.getTicks();
			try
			{
				// The timeout sent to the server and the wait used here come from
				// RequestTimeoutHelper for the same caller timeout, and a slow reply is only
				// logged.
				event = myQueue.getBaseChannel().writeEvent(pq, RequestTimeoutHelper.getResetTimeout(timeout));
                if (fTimer.getTicks() - requestStartTime > RequestTimeoutHelper.getDelayTimeout(timeout)) {
			    		nChannelImpl chn = myQueue.getChannel();
			    		nConstants.logger.fatal("Queue Sync Reader> Pop queue event with ID "+pq.getRequestId() +
				    			" is delayed for queue "+chn.getName()+", session ID "+ 
				    			Long.toHexString(chn.getConnectionManager().getServerProvidedSessionID()) +", connection "+			    			
				    			chn.getConnectionManager().getLocalHostAndPort()+
				    			", elapsed time ms " + (fTimer.getTicks() - requestStartTime));
				    // Trace logger for warn level
				    if (myQueue.getTraceLogger().isWarnEnabled()) {
				    		myQueue.getTraceLogger().warn("Pop request delayed. requestId="+pq.getRequestId()+
				    					", elapsedTime="+(fTimer.getTicks() - requestStartTime)+ " ms "+ 
				    					ClientEventTraceLoggerContext.addClientConnectionInfo(
				    							myQueue.getConnectionManager()),
				    					CLASS_NAME);
				    }
			    }
			
			} catch (nRequestTimedOutException e)
			{
				// Reset the channel connection in case of time-out and return null. In this case don't throw exception to
	            // client code and expect the client to make retry attempts.
				nChannelImpl chn = myQueue.getChannel();
	    		nConstants.logger.fatal("Queue Sync Reader> Resetting client connection because request with ID "+pq.getRequestId() +
		    			" timed out for queue "+chn.getName()+", session ID "+ 
		    			Long.toHexString(chn.getConnectionManager().getServerProvidedSessionID()) +", connection "+			    			
		    			chn.getConnectionManager().getLocalHostAndPort()+
	    			", elapsed time ms " + (fTimer.getTicks() - requestStartTime));
	    		// On a request timeout the connection is reset and null is returned with no
	    		// exception, so callers must treat null as "retry" as well as "no event".
	    		chn.getConnectionManager().resetConnection();		
	    		return null;
			}
			if (event instanceof nPopQueue)
			{
				List<nConsumeEvent> returnEvents = new ArrayList<nConsumeEvent>();
				nPopQueue qp = (nPopQueue) event;
				nPublished pub = qp.getEvent();
				nPublished[] pubEvts = qp.getEvents();
				
				// The reply can hold one event, an array, or both; the single event goes first so
				// order follows the reply.
				if (pub != null)
				{
					eventsConsumed = true;
					nConsumeEvent consumeEvt = nConsumeEventConverter.nPublishedTonConsumeEvent(pub);
					consumeEvt.setChannel(myQueue.getBaseChannel());
					consumeEvt.setQueueReader(this);
			        receivedEvent(consumeEvt);
			        returnEvents.add(consumeEvt);
				}		
				
				if (pubEvts != null)
				{
					eventsConsumed = true;
					for (nPublished ev : pubEvts)
					{
						nConsumeEvent curEvt = nConsumeEventConverter.nPublishedTonConsumeEvent(ev);
						curEvt.setChannel(myQueue.getBaseChannel());
						curEvt.setQueueReader(this);
				        receivedEvent(curEvt);
				        returnEvents.add(curEvt);
					}
							
				}
				
				// An empty result is returned as null, never as an empty list; a non-empty one
				// cannot be modified by the caller.
				return returnEvents.size() == 0 ? null : Collections.unmodifiableList(returnEvents);
			}
			else if (event instanceof nExceptionEvent)
			{
				nExceptionEvent exEvent = (nExceptionEvent)event;
				nBaseClientException ex = nExceptionFactory.getException(exEvent.getExceptionId(), exEvent.getMessage());
				// The server's exception is rebuilt only for its message and sent up as an illegal
				// state error, so its original type is lost.
				throw new nIllegalStateException(ex.getMessage());
			}
			else
			{
				// Any other reply is checked only for a security error, and otherwise falls
				// through to null.
				nExceptionEventProcessor.checkSecurityException(event);
			}


			return null;
		}
	}
	
	public boolean hasEventsCached() throws nIllegalStateException
	{
	    testClosed();
	    return queueReaderManager.hasEventsWaiting(myQueue.getBaseAttributes().getUniqueId(), myUniqueReaderId);
	}
	@Override
	public String getReaderId() throws nSessionNotConnectedException
	{
		return myQueue.getSession().getId()+"-"+myUniqueReaderId;
	}
	@Override
	protected void close() throws nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
	    nPopQueue pq = new nPopQueue(myQueue.getQueueAttributes().getUniqueId(), nPopQueueCommand.CLOSE, myUniqueReaderId);
	    if (myQueue.getTraceLogger().isTraceEnabled()) {
	        myQueue.getTraceLogger().trace("Close requested for queue sync reader "+
	    			ClientEventTraceLoggerContext.addPopQueueInfo(pq), CLASS_NAME);
	    }
		nEvent event = myQueue.getBaseChannel().writeEvent(pq, READER_CLOSE_TIMEOUT);
		// A reply whose id is 33 skips the error checks; any other reply is tested for pause,
		// disconnect and timeout errors before the reader is marked closed.
		if ((event!=null)&&(event.getId() != nEventFactory.QUEUE_POP))
		{
			nExceptionEventProcessor.checkSessionPausedException(event);
			nExceptionEventProcessor.checkSessionNotConnectedException(event);
			nExceptionEventProcessor.checkRequestTimeoutException(event);
		}
		// Marked closed only when no error was thrown, so a failed close leaves the reader usable.
		isClosed = true;
	}
    @Override
    protected void receivedEvent(nConsumeEvent event)
    {

    }

    protected int getWindowSize()
    {
        return 0;
    }
    
    /**
     * Passing null returns the buffered count without building events; otherwise the list is
     * cleared first and refilled with the events the manager hands back.
     */
    public int receiveCacheReturnOutstandingRequests(List<nConsumeEvent> consumeEvents) throws nIllegalStateException
    {
        testClosed();
        List<nPublished> outstanding = null;
        if (null != consumeEvents)
        {
            consumeEvents.clear();
            outstanding = new ArrayList<nPublished>();
           
        }
        int inBufferMsgCount = queueReaderManager.receiveCacheReturnOutstandingRequests(myQueue.getBaseAttributes().getUniqueId(), myUniqueReaderId, outstanding);
        
        // outstanding is non-null here because it is built whenever consumeEvents is non-null.
        if  ( (null != consumeEvents) && (!outstanding.isEmpty()) )
        {
            for (nPublished published : outstanding)
            {
                nConsumeEvent consumeEvt = nConsumeEventConverter.nPublishedTonConsumeEvent(published);
                consumeEvt.setChannel(myQueue.getBaseChannel());
                consumeEvt.setQueueReader(this);
                receivedEvent(consumeEvt);
                consumeEvents.add(consumeEvt);
            }
        }
        
        return (inBufferMsgCount);
    }

	protected boolean isAutoAck() {
		return isAutoAck;
	}
	protected void setAutoAck(boolean isAutoAck) {
		this.isAutoAck = isAutoAck;
	}	
}
