/*
 * Handles user-subscribe events on the client connection, keyed by channel attributes ids looked
 * up through the shared store manager. A server-pushed event refreshes the matching listener,
 * while a reply to a client request starts the cached channel's subscribers once a primary or
 * shared queue is found.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nChannelImpl;

class nUserSubscribeHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nUserSubscribeHandler(ClientEventDispatcher d, nStoreManagerImpl storeManager)
	{
		// Registers for the USER_SUBSCRIBE event id with the given dispatcher.
		super(nEventFactory.USER_SUBSCRIBE, d);
		myStoreManager = storeManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent e)
	{
		nUserSubscribe evt = (nUserSubscribe) e;
		myStoreManager.findAndUpdateListener(evt.getChannelAttributesId());
	}

	@Override
	void handleClientResponseEvent(nEvent responseEvent, nEvent clientRequestEvent)
	{
		nUserSubscribe requestEvent = (nUserSubscribe) clientRequestEvent;
		nUserSubscribe responseEvent2 = (nUserSubscribe) responseEvent;
		// Both the request's and the reply's ids are passed; when no queue is found the reply is
		// ignored and no subscribers start.
		if (myStoreManager.getPrimaryOrSharedQueue(requestEvent.getChannelAttributesId(), responseEvent2.getChannelAttributesId()) == null)
		{
			return;
		}
		nChannelImpl chan = myStoreManager.getBaseChannelListFromCache(responseEvent2.getChannelAttributesId());
		if (chan != null)
		{
			chan.startSubscribers();
		}
		return;
	}
}
