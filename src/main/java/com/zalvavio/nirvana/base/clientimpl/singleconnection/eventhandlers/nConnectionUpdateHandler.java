/*
 * Forwards server connection-update events to the channel list of the cached channel they name,
 * looked up by channel attributes id.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nChannelImpl;

class nConnectionUpdateHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nConnectionUpdateHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.CHANNEL_CONNECTION_UPDATE, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nConnectionUpdate nu = (nConnectionUpdate) event;
		nChannelImpl channel = myStoreManager.getBaseChannelListFromCache(nu.getChannelAttributesId());
		// An update whose id has no cached channel is dropped without logging.
		if (channel != null)channel.getChannelList().push(nu);
	}

}
