/*
 * Processes the server's response to a bulk channel delete by removing each reported channel from
 * the local store.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.nChannelAttributes;

class nDeleteChannelsHandler extends ClientEventHandler
{
	private final nStoreManager myStoreManager;

	nDeleteChannelsHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManager storeManager)
	{
		super(nEventFactory.DEL_CHANNELS, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override void handleClientResponseEvent(final nEvent clientInstigated, final nEvent serverInstigated)
	{
		nDeleteChannels dc = (nDeleteChannels) serverInstigated;
		// Only nMakeChannel results carry channel attributes to remove, and any other result type
		// is skipped. An empty result list removes nothing, and server-originating events of this
		// id fall through to the default handler.
		for ( fExternalable e : dc.getResults() ) {
			if ( e instanceof nMakeChannel ) {
				nChannelAttributes ca = ((nMakeChannel) e).getChannelAttributes();
				myStoreManager.remove(ca);
			}
		}
	}
}
