/*
 * Removes a deleted channel from the local store, whether the deletion comes back as the response
 * to this client's own request or arrives from the server unprompted.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nDeleteChannelHandler extends ClientEventHandler
{
	private final nStoreManager myStoreManager;

	nDeleteChannelHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManager storeManager)
	{
		super(nEventFactory.DEL_CHANNEL, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override protected void handleClientResponseEvent(final nEvent clientInstigated, final nEvent serverInstigated)
	{
		nDeleteChannel dc = (nDeleteChannel) serverInstigated;
		// The attributes come from the server's response, not the original request, so the store
		// drops what the server reports as deleted.
		myStoreManager.remove(dc.getChannelAttributes());
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nDeleteChannel dc = (nDeleteChannel) event;
		myStoreManager.remove(dc.getChannelAttributes());
	}
}
