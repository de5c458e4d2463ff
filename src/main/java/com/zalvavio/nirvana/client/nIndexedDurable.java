/*
 * Client-side durable whose events are addressed by event ID. It changes the selector,
 * acknowledges events, purges events and browses events; each of these sends a request event
 * through the channel's base channel and then inspects the response. An ack is checked against the
 * registered unacked-event managers: each ID must be held by one of them, and the sorted IDs are
 * then sent and committed to every manager. Listeners are wrapped so that each delivered event is
 * recorded in the supplied manager before the user's listener sees it, which is what later lets
 * ack accept those IDs.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurableViewerEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for durables whose events are addressed by event ID
 */
public abstract class nIndexedDurable extends nDurable
{
	private static final String CLASS_NAME = nIndexedDurable.class.getSimpleName();
	/**
	 * Managers added by registerUnackedEventManager. An ID is accepted for ack when it is held by
	 * any of them, and an ack is committed to every one of them.
	 */
	private final List<nUnAckedEventManager> unackedEventManagers = new ArrayList<nUnAckedEventManager>();

	nIndexedDurable(nChannel ch, String name, long id, long lastAck, boolean isShared, long length, String selector)
	{
		super(ch,name,id,lastAck,isShared,length,selector);
	}

	/**
	 * Rebuilds the selector for the durable
	 * @param selector The new selector
	 * @return true if this operation was performed, false if nothing has changed
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nIllegalArgumentException
	 */
	public boolean rebuildSelector(String selector) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		String oldSel = this.getSelector();
		// Null is treated as the empty selector. For example, an old null and a new "  " both
		// become "" after trimming, so the method returns false and sends no request.
		if(selector == null) selector = "";
		if(oldSel == null) oldSel = "";

		// The new selector is trimmed before the comparison, and the trimmed value is what gets
		// stored on success.
		selector = selector.trim();
		//if selectors the same do nothing
		if(oldSel.trim().equals(selector)) return false;

		if (myChannel.getTraceLogger().isTraceEnabled())
		{
			// getSelector() still returns the old selector here, because mySelector is only
			// updated after the server accepts the change.
			myChannel.getTraceLogger().trace("Rebuilding selector for durable durableName=" + this.getName() + ", oldSelector=" + this.getSelector() + ", newSelector=" + selector, CLASS_NAME);
		}

		nManageNamedSub tEvent = new nManageNamedSub(myChannel.getBaseAttributes().getUniqueId(),myUniqueId,selector);
		nEvent tResponse = myChannel.getBaseChannel().writeEvent( tEvent );

		//if a manageNamedSub was returned the operation completed
		if (tResponse instanceof nManageNamedSub)
		{
			mySelector = selector;
			return true;
		}

		// These checks throw for an illegal-argument or security response. Any other response
		// falls through to false and leaves the old selector in place.
		nExceptionEventProcessor.checkIllegalArgument(tResponse);
		nExceptionEventProcessor.checkSecurityAndWrapInIllegalArgument(tResponse);

		return false;
	}

	protected void setSelector(String sel)
	{
		this.mySelector = sel;
	}

	/**
	 * @return the number of outstanding events
	 */
	public long getOutstandingEvents()
	{
		// myLength is final, so this is the count supplied at construction, not a live figure.
		return myLength;
	}

	protected void registerUnackedEventManager(nUnAckedEventManager manager)
	{
		unackedEventManagers.add(manager);
	}

	public nEventListener wrapEventListener(nEventListener tMyListener, nUnAckedEventManager unAckedEventManager)
	{
		// The wrapper records each event in the given manager before handing it to tMyListener.
		return new IndexDurableEventListener(tMyListener, unAckedEventManager);
	}

	protected void unregisterUnackedEventManager(nUnAckedEventManager manager)
	{
		unackedEventManagers.remove(manager);
	}

	protected List<nUnAckedEventManager> getUnackedEventManagers()
	{
		// Returns the live list itself, so changes made by a caller affect later ack checks.
		return unackedEventManagers;
	}

	/**
	 * Synchronously acknowledge one or more EventIDs for this durable
	 * <P>
	 * Acknowledged EventIDs are considered to be consumed
	 * @param eids Array of EventIDs
	 * @throws nIllegalArgumentException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 */
	public void ack(long[] eids) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
	{
		// The one-argument form always acknowledges synchronously.
		ack(eids, true);
	}

	/**
	 * acknowledge one or more EventIDs for this durable
	 * 
	 * <P>
	 * Acknowledged EventIDs are considered to be consumed. All EventIDs must have been
	 * consumed by this connection, otherwise an nIllegalArgumentException is thrown
	 * 
	 */
	public void ack(long[] eids, boolean sync) throws nIllegalArgumentException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		StringBuilder eidsNotBelongingToConnection = null;
		// This is a copy sized to eids. Any ID that fails the check makes the method throw, so
		// when sorting is reached every slot has been filled. For example, {7,3}, both held,
		// becomes [3,7].
		final long[] eidsWithinConnection = new long[eids.length];
		
		int index = 0;
		for (long eid : eids) 
		{
			if (isEIDUnackedOnThisConnection(eid))
			{
				eidsWithinConnection[index++] = eid;
			} 
			else 
			{
				// Every rejected ID is collected before throwing, so the message lists them all.
				// For example, {5,9} with neither held gives "...connection : 5,9,". If any ID is
				// rejected, nothing is sent or committed.
				if (eidsNotBelongingToConnection == null)
				{
					eidsNotBelongingToConnection = new StringBuilder("The following EIDs were not consumed by this connection : ");
				}
				eidsNotBelongingToConnection.append(eid).append(",");
			}
		}
		
		if (eidsNotBelongingToConnection != null) 
		{
			throw new nIllegalArgumentException(eidsNotBelongingToConnection.toString());
		}

		// Sorting acts on the copy, so the caller's array keeps its order.
		Arrays.sort(eidsWithinConnection);

		if (myChannel.getTraceLogger().isTraceEnabled())
		{
			myChannel.getTraceLogger().trace("Index durable ack invoked. " + ClientEventTraceLoggerContext.eidFormat(eidsWithinConnection) + ", isSynchronous=" + sync + ", " + ClientEventTraceLoggerContext.addDurableInfo(this), CLASS_NAME);
		}

		myChannel.getBaseChannel().sendNamedAck(eidsWithinConnection, myUniqueId, sync, true); 

		// The commit happens only after sendNamedAck returns. If the send throws, the managers
		// still hold the IDs.
		commitEIDs(eidsWithinConnection);
	}

	/**
	 * Returns on the first manager that contains the ID. With no managers registered, every ID is
	 * rejected.
	 */
	private boolean isEIDUnackedOnThisConnection(long eid) {
		for (nUnAckedEventManager manager : unackedEventManagers) {
			if (manager.contains(eid)) {
				return true;
			}
		}
		return false;
	}

	private void commitEIDs(long[] eids) {
		for (nUnAckedEventManager manager : unackedEventManagers) {
			manager.commit(eids);
		}
	}

	// Purge functionality
	
	@Override
	public void remove(long eid) throws nBaseClientException
	{
		final nIndexedDurablePurgeEvent request = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemove, getChannelUniqueId(), getID());
		request.setCurrentEID(eid);
		if (myChannel.getTraceLogger().isInfoEnabled())
		{
			myChannel.getTraceLogger().info("Index durable purge request. " + ClientEventTraceLoggerContext.addIndexPurgeInfo(request) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
		}
		// The failure message names nSharedDurable or nSerialDurable according to isShared().
		handleResponse(myChannel.getBaseChannel().writeEvent(request), "Failed to call remove(long eid) on " + (isShared() ? "nSharedDurable" : "nSerialDurable") + " with name: " + myName + " eid: " + eid + " on channel: " + myChannel.getName());
	}
	
	@Override
	public void remove(long start, long end) throws nBaseClientException
	{
		// Only start greater than end is rejected, and this happens before any request is built.
		// start equal to end is allowed.
		if (start > end) 
		{
			throw new nIllegalArgumentException("Start ID is higher than End ID");
		}

		final nIndexedDurablePurgeEvent request = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveRange, this.getChannelUniqueId(), this.getID());
		request.setCurrentEID(start);
		request.setEndEID(end);
		if (myChannel.getTraceLogger().isInfoEnabled())
		{
			myChannel.getTraceLogger().info("Index durable purge request. " + ClientEventTraceLoggerContext.addIndexPurgeInfo(request) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
		}
		handleResponse(myChannel.getBaseChannel().writeEvent(request), "Failed to call remove(long start, long end) on " + (isShared() ? "nSharedDurable" : "nSerialDurable") + " with name: " + myName + " startEID: " + start + " endEID: " + end + " on channel: " + myChannel.getName());
	}
	
	@Override
	public void removeAll() throws nBaseClientException
	{
		final nIndexedDurablePurgeEvent request = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveAll, this.getChannelUniqueId(), this.getID());
		if (myChannel.getTraceLogger().isInfoEnabled())
		{
			myChannel.getTraceLogger().info("Index durable purge request. " + ClientEventTraceLoggerContext.addIndexPurgeInfo(request) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
		}
		handleResponse(myChannel.getBaseChannel().writeEvent(request), "Failed to call removeAll() on " + (isShared() ? "nSharedDurable" : "nSerialDurable") + " with name: " + myName + " on channel: " + myChannel.getName());
	}

	@Override
	public void remove(String selector) throws nBaseClientException
	{
		final nIndexedDurablePurgeEvent request = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveFilter, this.getChannelUniqueId(), this.getID());
		request.setSelector(selector);
		// Setting -1 to Long.MAX_VALUE makes the filter purge span the whole event-ID range.
		request.setCurrentEID(-1);
		request.setEndEID(Long.MAX_VALUE);

		if (myChannel.getTraceLogger().isInfoEnabled())
		{
			myChannel.getTraceLogger().info("Index durable purge request. " + ClientEventTraceLoggerContext.addIndexPurgeInfo(request) + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
		}
		handleResponse(myChannel.getBaseChannel().writeEvent(request), "Failed to call remove(String filter) on " + (isShared() ? "nSharedDurable" : "nSerialDurable") + " with name: " + myName + " filter: " + selector + " on channel: " + myChannel.getName());
	}

	protected long getChannelUniqueId() 
	{
		return myChannel.getBaseAttributes().getUniqueId();
	}
	
	/**
	 * An nExceptionEvent is turned into the matching client exception, logged, and thrown. Any
	 * other response, null included, is logged as success and returns normally.
	 */
	private void handleResponse(final nEvent response, final String logMessagePrefix) throws nBaseClientException
	{
		if (response instanceof nExceptionEvent) 
		{
			
			final nExceptionEvent exceptionEvent = (nExceptionEvent) response;
			
			final nBaseClientException clientException = nExceptionFactory.getException(exceptionEvent.getExceptionId(), exceptionEvent.getMessage());
		
			// The global logger always receives the warning. The channel trace logger receives it
			// only when warn is enabled.
			nConstants.logger.warn(logMessagePrefix, clientException);
			
			if (myChannel.getTraceLogger().isWarnEnabled()) 
			{
				myChannel.getTraceLogger().warn("Index durable purge request failed. reason=" + clientException.getMessage() + ", requestId=" + ((nExceptionEvent) response).getRequestId() + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
			}
			
			throw clientException;
			
		}
		
		if (myChannel.getTraceLogger().isInfoEnabled()) 
		{
			myChannel.getTraceLogger().info("Index durable purge request succeed. " + ClientEventTraceLoggerContext.addClientConnectionInfo(myChannel.getConnectionManager()), CLASS_NAME);
		}
	}
	
	// Viewer functionality
	
	/**
	 * Create a viewer for this durable
	 * @return A <code>nDurableViewer</code>
	 * @throws nBaseClientException 
	 */
	@Override
	public nDurableViewer createViewer() throws nBaseClientException
	{
		// Each call returns a new viewer with its own cursor, starting before the first event.
		return new nIndexedDurableViewer(this);
	}
	
	private static class nIndexedDurableViewer extends nDurableViewer
	{
		private final long myTopicId;
		private final long myDurableId;
		/**
		 * Starts at -1 and is set to the ID of each event that next returns. loadArray sends it so
		 * the server replies with the events that come after it.
		 */
		private long myCurrentID;
		/**
		 * Local buffer of fetched events. next fetches from the server only when this buffer is
		 * empty.
		 */
		private List<nConsumeEvent> myList;
		private boolean isClosed = false;
		
		private nIndexedDurableViewer(nIndexedDurable myDurable) throws nBaseClientException
		{
			super(myDurable);
			
			this.myTopicId = myDurable.myChannel.getBaseAttributes().getUniqueId();
			this.myDurableId = myDurable.getID();
			// The viewer registers itself with the durable here, and close unregisters it.
			this.myDurable.viewerAdded(this);
			this.myCurrentID = -1;
			this.myList = new LinkedList<nConsumeEvent>();
		}

		/**
		 * Close the durable viewer
		 */
		@Override
		public synchronized void close() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException
		{
			// The flag makes close idempotent, so a second call does nothing.
			if (!isClosed)
			{
				isClosed = true;
				this.myDurable.viewerDeleted(this);
				this.myList.clear();
			}
		}
		
		/**
		 * Gets the next event of the durable after the one last returned by this viewer
		 * @return Next event, or null if there is none
		 * @throws nSecurityException 
		 * @throws nSessionNotConnectedException 
		 * @throws nSessionPausedException 
		 * @throws nRequestTimedOutException 
		 * @throws nChannelNotFoundException 
		 * @throws nIllegalStateException if the viewer was closed
		 */
		@Override
		public synchronized nConsumeEvent next() throws nSecurityException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException, nIllegalStateException
		{
			if (!isClosed)
			{
				if (this.myList.size() == 0)
				{
					loadArray();
				}
				nConsumeEvent ev = null;
				// If the fetch returned nothing, next returns null. The cursor is unchanged, so a
				// later call asks again from the same ID.
				if (this.myList.size()>0)
				{
					ev = this.myList.remove(0);
					this.myCurrentID = ev.getEventID();
				}
				return ev;
			} else
			{
				// Once the viewer is closed, next always throws instead of returning.
				throw (nIllegalStateException)nExceptionFactory.getException(nExceptionFactory.nIllegalState,"Durable Viewer was closed.");
			}
		}

		private void loadArray() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException
		{
			nIndexedDurableViewerEvent ev = new nIndexedDurableViewerEvent(nIndexedDurableViewerEvent.sNext,this.myTopicId,this.myDurableId);
			ev.setCurrentEID(this.myCurrentID);
			nEvent response = this.myDurable.myChannel.getBaseChannel().writeEvent(ev);
			// Events are appended only for a viewer-event response. The checks below throw for a
			// channel-not-found or security response; any other response leaves the buffer empty.
			if (response instanceof nIndexedDurableViewerEvent)
			{
				ArrayList<nPublished> evts = ((nIndexedDurableViewerEvent)response).getEvents();
				if (evts != null && evts.size() > 0)
				{
					for (nPublished pub : evts)
					{
						this.myList.add(nConsumeEventConverter.nPublishedTonConsumeEvent(pub));
					}
				}
			}

			nExceptionEventProcessor.checkChannelNotFound(response);
			nExceptionEventProcessor.checkSecurityException(response);
		}
	}

	private static class IndexDurableEventListener implements nEventListener
	{
		final nEventListener eventListener;
		private final nUnAckedEventManager unacknowledgedEventManager;

		IndexDurableEventListener(nEventListener tMyListener, nUnAckedEventManager unAckedEventManager)
		{
			eventListener = tMyListener;
			unacknowledgedEventManager = unAckedEventManager;
		}

		public void go(nConsumeEvent ev)
		{
			// The event is recorded before the user's listener runs, so an ack issued from inside
			// go already finds the ID in the manager.
			unacknowledgedEventManager.receivedEvent(ev);
			eventListener.go(ev);
		}

		@Override
		public boolean equals(Object anObject)
		{
			// An nEventListener argument is equal only when it is the same instance as the wrapped
			// listener.
			if(anObject instanceof nEventListener)
			{
				return eventListener == anObject;
			}
			return super.equals(anObject);
		}
	}
}
