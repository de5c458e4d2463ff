/*
 * Tracks multicast streams for a session: one transition manager per resource id and one receiver
 * per stream id. The no-argument constructor builds a disabled manager whose maps and
 * collaborators are null. Every method checks isEnabled first, so in that state lookups and remove
 * return null and the other methods do nothing. put registers both entries from the same details,
 * remove drops both, and clear closes every receiver before emptying both maps.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.base.nThreadManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class nMulticastManager
{
	
	private final Map<Long, nMulticastStreamTransitionManager>	myMulticastStreamTransitionManagerMap;
	/**
	 * LinkedHashMap keeps insertion order, so clear closes receivers in the order they were
	 * registered.
	 */
	private final Map<Short, nMulticastReceiver>				myMulticastReceivers;
	private final boolean										isEnabled;
	private final nEventProcessorImpl							myEventProcessor;
	private final nThreadManager								myThreadManager;
	
	public nMulticastManager ()
	{
		isEnabled = false;
		myEventProcessor = null;
		myThreadManager = null;
		myMulticastStreamTransitionManagerMap = null;
		myMulticastReceivers = null;
	}
	
	public nMulticastManager (nEventProcessorImpl aEventProcessor, nThreadManager aThreadManager)
	{
		isEnabled = true;
		myEventProcessor = aEventProcessor;
		myThreadManager = aThreadManager;
		myMulticastStreamTransitionManagerMap = new Long2ObjectOpenAddressingHashMap<nMulticastStreamTransitionManager>();
		myMulticastReceivers = new LinkedHashMap<Short, nMulticastReceiver>();
	}
	
	public nMulticastStreamTransitionManager getTransitionManager (long aResourceId)
	{
		if (isEnabled)
		{
			synchronized (myMulticastStreamTransitionManagerMap)
			{
				return myMulticastStreamTransitionManagerMap.get(aResourceId);
			}
		} else
		{
			return null;
		}
	}
	
	public void put (nMulticastDetails details, nMulticastStreamTransitionManager transitionManager, ClientConnectionManagerImpl aConnectionManager)
	{
		if (isEnabled)
		{
			synchronized (myMulticastStreamTransitionManagerMap)
			{
				myMulticastStreamTransitionManagerMap.put(details.getResourceId(), transitionManager);
			}
			synchronized (myMulticastReceivers)
			{
				// A second put with the same stream id replaces the stored receiver in the map.
				myMulticastReceivers.put(details.getStreamId(), new nMulticastReceiver(this, details, transitionManager, myThreadManager, aConnectionManager));
			}
		}
	}
	
	public nMulticastReceiver remove (nMulticastDetails details)
	{
		if (isEnabled)
		{
			synchronized (myMulticastStreamTransitionManagerMap)
			{
				myMulticastStreamTransitionManagerMap.remove(details.getResourceId());
			}
			
			synchronized (myMulticastReceivers)
			{
				// Returns the receiver stored for the stream, or null when there was none.
				return myMulticastReceivers.remove(details.getStreamId());
			}
		} else
		{
			return null;
		}
	}
	
	public void clear ()
	{
		if (isEnabled)
		{
			synchronized (myMulticastReceivers)
			{
				// A copy of the values is iterated, so changes made to the map while receivers
				// close do not disturb the loop.
				for (nMulticastReceiver receivers : new ArrayList<nMulticastReceiver>(myMulticastReceivers.values()))
				{
					receivers.close();
				}
				myMulticastReceivers.clear();
			}
			
			myMulticastStreamTransitionManagerMap.clear();
		}
	}
	
	/**
	 * Drops only the transition manager and leaves any receiver for the same stream in place.
	 */
	void removeTransition (long resourceId)
	{
		if (isEnabled)
		{
			synchronized (myMulticastStreamTransitionManagerMap)
			{
				myMulticastStreamTransitionManagerMap.remove(resourceId);
			}
		}
	}
	
	/**
	 * Drops only the receiver, without closing it and without touching the transition map.
	 */
	void removeReceiver (short streamId)
	{
		if (isEnabled)
		{
			synchronized (myMulticastReceivers)
			{
				myMulticastReceivers.remove(streamId);
			}
		}
	}
	
	public void processEvent (nEvent event)
	{
		if (isEnabled)
		{
			// Passes the event to the session's event processor, which drops it once the session
			// is no longer alive.
			myEventProcessor.processEvent(event);
		}
	}
	
	public boolean isEnabled ()
	{
		return isEnabled;
	}
}
