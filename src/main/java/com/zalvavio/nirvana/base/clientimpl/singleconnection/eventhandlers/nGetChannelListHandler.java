/*
 * Fills the local store from the server's response to a channel-list request. Each attribute set
 * in channel mode becomes a channel entry and every other mode becomes a queue entry.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

class nGetChannelListHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nGetChannelListHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.USER_GET_CHANNEL_LIST, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override void handleClientResponseEvent(final nEvent clientInstigated, final nEvent serverInstigated)
	{
		nGetChannelList gcl = (nGetChannelList) serverInstigated;
		// An empty list leaves the store unchanged.
		for ( nChannelAttributes ca : gcl.getChannelList() )
		{
			try
			{
				// Mode 100 marks a channel, anything else is a queue
				if ( ca.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.CHANNEL_MODE )
				{
					myStoreManager.createAndPutChannel(ca);
				} else {
					myStoreManager.createAndPutQueue(ca);
				}
			} catch ( nIllegalArgumentException e) {
				Constants.logger.trace("Should not have received an exception processing server request",e);
			}			
		}
	}

}
