package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConsumeEventHelper;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pairs one public store with one hidden store per connection manager. It allocates the event
 * identifiers seen by callers and tracks which connection each tracked event went out on.
 */
public class StoreGroup 
{
	private final nAbstractChannel myPublicStore;
	/**
	 * Slot i belongs to myClientConnectionManagers.get(i). addHiddenStore, the logging and
	 * EventGrouping locations all rely on this alignment.
	 */
	private final nAbstractChannel[] myHiddenStoreList;
	private final nDurableManagerImpl myDurableManager;
	/**
	 * Starts at -1 so the first allocated identifier is 0.
	 */
	private final AtomicLong myEventIdentifier;
	private final Long2ObjectOpenAddressingHashMap<EventGrouping> myOutStandingEvents;
	private final nStoreManagerHelper myStoreManagerHelper;
	/**
	 * These plain HashMaps are read and filled without locking in this class.
	 */
	private final HashMap<Long, SynchronousEventConsumerManager> mySynchronousIteratorEventConsumerManagers;
	private final HashMap<Long, SynchronousEventConsumerManager> mySynchronousReaderEventConsumerManagers;
	private final AsynchronousEventListener myAsyncEventListener;
	private final List<ClientConnectionManager> myClientConnectionManagers;
	/**
	 * Only changed inside the synchronized allocateNextPublishRequestLocation.
	 */
	private int nextPublishRequestLocation;
	private final Map<Integer, Map<Long,int[]>> myReaderIndexesMap;

	StoreGroup(nAbstractChannel publicStore, nAbstractChannel[] hiddenStoreList, nStoreManagerHelper storeManagerHelper, List<ClientConnectionManager> clientConnectionManagers)
	{
		myPublicStore = publicStore;
		myHiddenStoreList = hiddenStoreList;
		myDurableManager = new nDurableManagerImpl();
		myEventIdentifier = new AtomicLong(-1);
		myOutStandingEvents = new Long2ObjectOpenAddressingHashMap<EventGrouping>();
		myStoreManagerHelper = storeManagerHelper;
		mySynchronousIteratorEventConsumerManagers = new HashMap<Long, SynchronousEventConsumerManager>();
		mySynchronousReaderEventConsumerManagers = new HashMap<Long, SynchronousEventConsumerManager>();
		nextPublishRequestLocation = 0;
		myReaderIndexesMap = new HashMap<Integer, Map<Long,int[]>>();
		myClientConnectionManagers = clientConnectionManagers;
		myAsyncEventListener = new AsynchronousEventListener();
	}

	public nAbstractChannel getPublicStore() 
	{
		return myPublicStore;
	}

	public nAbstractChannel[] getHiddenStoreList() 
	{
		return myHiddenStoreList;
	}
	
	public void addHiddenStore(nAbstractChannel newChannel, ClientConnectionManager connectionManager)
	{
		// A manager not in the list gives -1, and the array access then throws. An occupied slot
		// is left unchanged, so the first store registered for a connection wins.
		int locationToInsert = myClientConnectionManagers.indexOf(connectionManager);
		if((myHiddenStoreList[locationToInsert]) == null)
		{
			myHiddenStoreList[locationToInsert] = newChannel;
		}
	}

	public nDurableManagerImpl getDurableManager() 
	{
		return myDurableManager;
	}

	public Map<Integer, Map<Long,int[]>> getReaderIndexesMap() 
	{
		return myReaderIndexesMap;
	}

	/**
	 * Synchronous method to get the next connection location to send
	 * a publish request (EID, read etc) to the cluster
	 * @return The location in the hiddenStore list
	 */
	public synchronized int allocateNextPublishRequestLocation()
	{
		// Advances before returning, so with three hidden stores successive calls give 1, 2, 0, 1.
		// An empty store list divides by zero.
		nextPublishRequestLocation = (nextPublishRequestLocation + 1) % myHiddenStoreList.length;
		return nextPublishRequestLocation;
	}
	
	/**
	 * Allocate the next event identifier in the sequence of Nirvana event identifiers
	 * All requests that require an EID must use this method to ensure uniqueness
	 * @return The unique event identifier
	 */
	private long allocateEventIdentifier()
	{
		return myEventIdentifier.incrementAndGet();
	}
	
	/**
	 * Stamps an nConsumeEvent with the next event identifier in the stream
	 * When tracked, creates an entry in the event map of the newly created public and original event identifier
	 * and the connection that sent the event
	 * @param event The uniqueness of this event to be calculated and set
	 * @param connectionLocation The connection that will publish the event
	 * @param trackEvent Whether to record the event as outstanding
	 */
	public void allocateEvent(nConsumeEvent event, int connectionLocation, boolean trackEvent)
	{		
		// One counter serves all connections, so identifiers are unique across the whole group.
		long hsEID = allocateEventIdentifier();
		if(HSLogger.canLog(fLogLevel.TRACE))
		{
			// connectionLocation indexes both the store array and the manager list, so it must be
			// valid for both.
			logEventInfo(event.getEventID(), hsEID, myHiddenStoreList[connectionLocation], myClientConnectionManagers.get(connectionLocation));
		}
		if(trackEvent)
		{
			// The newly allocated identifier goes in the public slot and the event's original
			// identifier in the hidden slot.
			EventGrouping grouping = new EventGrouping(hsEID, event.getEventID(), nConsumeEventHelper.getEventChannel(event), nConsumeEventHelper.getDurableIdentifier(event), connectionLocation);
			synchronized(myOutStandingEvents)
			{
				myOutStandingEvents.put(hsEID, grouping);
			}
		}
		// Overwritten only after the grouping has captured the original identifier.
		event.setEventID(hsEID);
	}
	
	public void allocateEvent(nPublished published, int connectionLocation, long durableId, boolean trackEvent)
	{
		if(published == null)
		{
			return;
		}
		long hsEID = allocateEventIdentifier();
		if(HSLogger.canLog(fLogLevel.TRACE))
		{			
			logEventInfo(published.getEID(), hsEID, myHiddenStoreList[connectionLocation], myClientConnectionManagers.get(connectionLocation));
		}
		if(trackEvent)
		{			
			// The channel comes from the hidden store at this location, not from the published
			// event.
			EventGrouping grouping = new EventGrouping(hsEID, published.getEID(), myStoreManagerHelper.getBaseChannel(myHiddenStoreList[connectionLocation]), durableId, connectionLocation);
			synchronized(myOutStandingEvents)
			{
				myOutStandingEvents.put(hsEID, grouping);
			}
		}
		published.setEID(hsEID);
	}
	
	/**
	 * Clears all the outstanding event mappings
	 */
	public void clearEventMappings()
	{
		synchronized(myOutStandingEvents)
		{
			myOutStandingEvents.clear();
		}
	}

	/**
	 * Retrieves and removes the EventGrouping 
	 * @param freeEvent The allocated event id
	 *
	 * @return The event grouping containing the connection location and the public event identifier
	 */
	public EventGrouping getAndReleaseEvent(long freeEvent) 
	{
		HSLogger.println(fLogLevel.TRACE, "Releasing event: " + freeEvent);
		EventGrouping foundGrouping = null;
		synchronized(myOutStandingEvents)
		{
			// Returns null for an identifier never tracked or already released, so a second
			// release of the same identifier gets null.
			foundGrouping = myOutStandingEvents.remove(freeEvent);
		}
		return foundGrouping;
	}
	
	/**
	 * This looks through the list of events, removes anything equal to or less than eventIdentifier and
	 * returns, per connection location, the removed entry with the highest hidden identifier
	 * @param eventIdentifier identifier to use to locate entries equal or less than
	 * @return EventGrouping array of the closest events on each connection location
	 */
	public EventGrouping[] getAndReleaseEventEqualAndLesser(long eventIdentifier)
	{
		HSLogger.println(fLogLevel.TRACE, "Releasing equal and less than: " + eventIdentifier);
		// Indexed by connection location. A slot stays null when nothing was released for it.
		EventGrouping[] foundIds = new EventGrouping[myHiddenStoreList.length];

		synchronized(myOutStandingEvents)
		{
			Iterator<EventGrouping> iter = myOutStandingEvents.iterator();
			while(iter.hasNext())
			{
				EventGrouping current = iter.next();
				// Compares the allocated identifier. Among matches on one location, the entry with
				// the highest original identifier is kept. For example, allocated 3 and 5 with
				// originals 40 and 42, released up to 5, leave 42's grouping in that slot.
				if(current.getPublicEventIdentifier() <= eventIdentifier)
				{
					EventGrouping previous = foundIds[current.myConnectionLocation];
					if(previous == null)
					{
						foundIds[current.myConnectionLocation] = current;
					}
					else if (previous.getHiddenEventIdentifier() < current.getHiddenEventIdentifier())
					{
						foundIds[current.myConnectionLocation] = current;
					}
					// Every match is removed, whether or not it was kept in the result.
					iter.remove();
				}
			}
		}
		return foundIds;
	}
	
	/**
	 * Removes all outstanding events sent on this location and returns their allocated
	 * identifiers. The list is empty when there are none.
	 */
	public List<Long> getAndCleanEidsByConnection(int location)
	{
		List<Long> toRet = new ArrayList<Long>();
		synchronized(myOutStandingEvents)
		{
			Iterator<EventGrouping> iter = myOutStandingEvents.iterator();
			while(iter.hasNext())
			{
				EventGrouping current = iter.next();
				if(current.myConnectionLocation == location)
				{
					toRet.add(current.getPublicEventIdentifier());
					iter.remove();
				}
			}
		}
		return toRet;
	}

	public long getCurrentEventIdentifier() 
	{
		// Returns -1 until the first identifier is allocated.
		return myEventIdentifier.get();
	}

	public SynchronousEventConsumerManager getIteratorEventConsumerManager(long channelIdentifier)
	{
		// A manager is created on first request per channel and kept until removed.
		SynchronousEventConsumerManager manager = mySynchronousIteratorEventConsumerManagers.get(channelIdentifier);
		if(manager == null)
		{
			manager = new SynchronousEventConsumerManager(this, myStoreManagerHelper, myClientConnectionManagers);
			mySynchronousIteratorEventConsumerManagers.put(channelIdentifier, manager);
		}
		return manager;
	}

	public void removeIteratorEventManager(long channelIdentifier)
	{
		if(mySynchronousIteratorEventConsumerManagers.containsKey(channelIdentifier))
		{
			mySynchronousIteratorEventConsumerManagers.remove(channelIdentifier);
		}
	}
	
	public HashMap<Long, SynchronousEventConsumerManager> getIteratorManagers()
	{
		return mySynchronousIteratorEventConsumerManagers;
	}

	public SynchronousEventConsumerManager getReaderEventConsumerManager(long channelIdentifier)
	{
		SynchronousEventConsumerManager manager = mySynchronousReaderEventConsumerManagers.get(channelIdentifier);
		if(manager == null)
		{
			manager = new SynchronousEventConsumerManager(this, myStoreManagerHelper, myClientConnectionManagers);
			mySynchronousReaderEventConsumerManagers.put(channelIdentifier, manager);
		}
		return manager;
	}

	public void removeReaderEventManager(long channelIdentifier)
	{
		if(mySynchronousReaderEventConsumerManagers.containsKey(channelIdentifier))
		{
			mySynchronousReaderEventConsumerManagers.remove(channelIdentifier);
		}
	}
	
	public AsynchronousEventListener getAsyncEventListener()
	{
		return myAsyncEventListener;
	}
	
	public void removeAsyncEventListener()
	{
		myAsyncEventListener.removeSubscriptionDetails();
	}
	
	/**
	 * Registers the subscription details and multiplexer with the asynchronous event listener
	 */
	public void addAsyncEventListener(nUserSubscribe details, EventListenerMultiplexer multiplexer)
	{
		myAsyncEventListener.addSubscriptionDetails(details, multiplexer);
	}

	public static class EventGrouping
	{
		private final long myPublicEventIdentifier;
		private final long myHiddenEventIdentifer;
		private final nChannelImpl myEventChannel;
		private final long myDurableIdentifer;
		private final int myConnectionLocation;
		
		/**
		 * Private, so only StoreGroup creates groupings.
		 */
		private EventGrouping(long publicIdentifier, long hiddenIdentifier, nChannelImpl eventChannel, long durableIdentifier, int connectionLocation)
		{
			myPublicEventIdentifier = publicIdentifier;
			myHiddenEventIdentifer = hiddenIdentifier;
			myEventChannel = eventChannel;
			this.myDurableIdentifer = durableIdentifier;
			myConnectionLocation = connectionLocation;
		}
		
		long getPublicEventIdentifier()
		{
			return myPublicEventIdentifier;
		}

		public long getHiddenEventIdentifier() 
		{
			return myHiddenEventIdentifer;
		}
		
		public nChannelImpl getEventChannel()
		{
			return myEventChannel;
		}
		
		public long getDurableIdentifier()
		{
			return myDurableIdentifer;
		}
	}
	
	private void logEventInfo(long fakeEid, long actualEid, nAbstractChannel channel, ClientConnectionManager manager)
	{
		HSLogger.println(fLogLevel.TRACE, "Allocating event with original ID: " + fakeEid + " HS ID: " + actualEid + " from connection: " +  manager.getSessionInfo() + " on channel: "+channel.getStoreAttributes().getName());

	}
}
