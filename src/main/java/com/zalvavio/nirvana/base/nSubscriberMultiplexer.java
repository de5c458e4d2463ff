/*
 * Fans out one channel subscription to many local listeners. addSubscriber and deleteSubscriber
 * change the listener map under this object's lock, then call scanForChanges. scanForChanges
 * decides whether to create, reset or remove the single channel subscription, and whether the
 * combined filter sent to the channel must change. rebuildArray publishes a fresh snapshot array
 * of the entries, which go and purge read without taking the lock. When more than one listener is
 * present, go applies each listener's own selector on the client side.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.LinkedHashMap;

public class nSubscriberMultiplexer extends nBaseMultiplexer implements nEventListener 
{	
	private static final String CLASS_NAME = nSubscriberMultiplexer.class.getSimpleName();
	
    //The thread manager to use when performing asynchronous work
	private final nThreadManager myThreadManager;
	/**
	 * Keyed by listener and kept in insertion order, so the snapshot and delivery order follow the
	 * order in which listeners were added.
	 */
	private final LinkedHashMap<nEventListener, SubscriberInfo> myList;
    private final nChannelImpl myChannel;
    /**
     * True once a channel subscription has been made for this multiplexer; false sends the next
     * scanForChanges down the initial-subscription branch.
     */
    private boolean hasSubscribed;
    /**
     * The filter last sent to the channel; null means the channel subscription is unfiltered.
     */
    private String  myCurrentFilter;
    private SubscriberInfo[] myListeners;
	
	public nSubscriberMultiplexer(nChannelImpl channel, nThreadManager threadManager) 
	{
		myChannel = channel;
		hasSubscribed = false;
		myList = new LinkedHashMap<>();
		myCurrentFilter = null;
		myThreadManager = threadManager;
	}
	
	@Override
	public synchronized void addSubscriber(nEventListener listener, String filter, long startEID) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException 
	{
		boolean resetSub = false;
		if (myChannel.getTraceLogger().isTraceEnabled()) {
		    myChannel.getTraceLogger().trace("Creating multiplexed subscription. filter=" + filter + ", startEid=" + startEID + ", currentSubscriptionSize=" + myList.size(), CLASS_NAME);
		}
		// Only channel watchers change purgeListeners; resetSub records a false result from
		// requestPurge so that scanForChanges forces a reset.
		if (listener instanceof nChannelWatcher)
		{
			if (!requestPurge())
			{
				resetSub=true;
			}
			purgeListeners++;
		}
		// Closes and drops any existing entry for the same listener, so re-adding a listener moves
		// it to the end of the order; the break is needed because another pass of the iterator
		// after remove would throw ConcurrentModificationException.
		for (nEventListener key:myList.keySet())
		{
			if (key.equals(listener))
			{
				myList.remove(key).close();
				break;
			}
		}
		// With no entries left, the new listener is treated as the first, so its filter and start
		// EID are used for a fresh channel subscription.
		if (myList.size() == 0)
		{
			hasSubscribed = false;
		}
		SubscriberInfo info = new SubscriberInfo(listener, filter, startEID);
		myList.put(info.getListener(), info);
		scanForChanges(info, resetSub);
	}
	
	@Override
	public synchronized boolean deleteSubscriber(nEventListener listener) throws nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nRequestTimedOutException, nSessionPausedException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException
	{
		// An unknown listener returns false without any channel call; removing the last listener
		// makes scanForChanges drop the channel subscription.
		SubscriberInfo info = myList.remove(listener);
		boolean reset = false;
        if (myChannel.getTraceLogger().isTraceEnabled()) {
            myChannel.getTraceLogger().trace("Deleting multiplexed subscription. currentSubscriptionSize=" + myList.size(), CLASS_NAME);
        }
		if (info != null)
		{
			if (listener instanceof nChannelWatcher)
			{
				purgeListeners--;
				reset = !requestPurge();
			}
			info.close();
			scanForChanges(info, reset);
		}
		return info != null;
	}

	private synchronized void scanForChanges(SubscriberInfo newListener, boolean reset) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException 
	{
		if (hasSubscribed)
		{
			if (myList.size() == 0)
			{
				myChannel.removeSubscriber();
				hasSubscribed = false;
				myListeners = null;
				return;
			}
			// The snapshot is rebuilt on every change, before any reset, so events reach exactly
			// the current listener set, including a listener that replaced its earlier entry.
			rebuildArray();
			// Joins the filters with OR, so filters "a>1" and "b<2" become "a>1 OR b<2"; a single
			// listener with a null filter makes the whole subscription unfiltered.
			boolean unfiltered = false;
			String newFilter = null;
			for (SubscriberInfo info : myList.values())
			{
				if (info.getFilter() == null)
				{
					unfiltered = true;
					continue;
				}
				if (newFilter == null)
				{
					newFilter = info.getFilter();
				}
				else
				{
					newFilter+=" OR "+info.getFilter();
				}
			}

			if (!unfiltered)
			{
				// Compared ignoring case, so a filter that differs only in letter case causes no
				// reset unless one was forced.
				if (!newFilter.equalsIgnoreCase(myCurrentFilter) || reset)
				{
					myCurrentFilter=newFilter;
					myChannel.resetSubscriber(this, myCurrentFilter, -9);
				}
				
			}
			else
			{
				if (myCurrentFilter != null || reset)
				{
					myCurrentFilter=null;
					myChannel.resetSubscriber(this, null, -9);
					
				}
			}
		}
		else
		{
			// On the initial subscription only the triggering listener's filter and start EID
			// reach the channel; listeners added later join through resetSubscriber.
			rebuildArray();
			hasSubscribed = true;
			myCurrentFilter = newListener.getFilter();
			if (myChannel.isSubscribed())
			{
				myChannel.removeSubscriber();
			}
			myChannel.addSubscriber(this, newListener.getFilter(), newListener.getStartEID());
		}
	}
	
	@Override
	public void rebuildArray()
	{
		// Builds a new array rather than filling the old one, so go and purge, which copy the
		// reference first, always loop over a complete, unchanging set.
		if (myList.size() == 0)
		{
			myListeners = null;
		}
		else
		{
			myListeners = new SubscriberInfo[myList.size()];
			int count = 0;
			for (SubscriberInfo info : myList.values())
			{
				myListeners[count] = info;
				count++;
			}
		}
	}
	
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.nBaseMultiplexer#purge(long, long, java.lang.String)
     */
    @Override
    public void purge(long start, long end, String channelName) 
    {
		SubscriberInfo[] listeners = myListeners;
		if (listeners == null)
		{
			return;
		}
		// Only listeners that are channel watchers receive purge notices.
		for (SubscriberInfo info : listeners)
		{
			if (info.getListener() instanceof nChannelWatcher)
			{
				((nChannelWatcher)info.getListener()).purge(start, end, channelName);
			}
		}
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.nBaseMultiplexer#go(com.zalvavio.nirvana.client.nConsumeEvent)
     */
	@Override
	public void go(com.zalvavio.nirvana.client.nConsumeEvent event) 
	{
		SubscriberInfo[] listeners=myListeners;
		if (listeners==null)
		{
			return;
		}
		for (SubscriberInfo info : listeners)
		{
			boolean pass = true;
			// Selectors are skipped for a single listener because the channel subscription already
			// carries that listener's filter; events without properties pass to everyone.
			if (info.getSelector() != null && listeners.length > 1 && event.getProperties() != null)
			{
				pass = info.getSelector().isMatch(myChannel.getBaseDictionary(event.getProperties()));
			}
			if (pass)
			{
				// An entry closed after the snapshot was taken is skipped rather than given the
				// event.
				if (!info.isClosed())
				{
					info.processEvent(event, myThreadManager);
				}
			}
		}
	}

	
	

}
