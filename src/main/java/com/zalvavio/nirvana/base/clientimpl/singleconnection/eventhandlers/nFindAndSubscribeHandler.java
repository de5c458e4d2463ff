/*
 * Completes a find-and-subscribe request once the server's response arrives. Results are matched
 * by position to the subscription attributes of the original request. Each channel found is
 * created in the store, subscribed with that entry's listener and handed back to the entry, while
 * each miss gets the matching exception set on it.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.CommonStaticMethods;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;

class nFindAndSubscribeHandler extends ClientEventHandler
{

	private final nStoreManagerImpl myStoreManager;

	nFindAndSubscribeHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.FIND_SUBSCRIBE, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override void handleClientResponseEvent(final nEvent clientInstigated, final nEvent serverInstigated)
	{
		nFindAndSubscribe faselocal = (nFindAndSubscribe) serverInstigated;
		nChannelAttributes[] cas = faselocal.getAttributes();
		nBaseClientException[] asex = CommonStaticMethods.getChannelAttributesException(faselocal);
		fExternalable[] serverResult = faselocal.getResults();

		// Index i in sas, asex and serverResult refers to the same requested channel, so all three
		// must keep the request's order.
		nSubscriptionAttributesFriend[] sas = (nSubscriptionAttributesFriend[]) ((nFindAndSubscribe) clientInstigated).getOriginalAttributes();

		nChannel[] clients = new nChannel[cas.length];
		for (int i = 0; i < serverResult.length; i++)
		{
			if (serverResult[i] instanceof nChannelAttributes)
			{
				nChannelAttributes ca = (nChannelAttributes) serverResult[i];
				if (ca != null)
				{
					// If creating or subscribing one channel fails, the error is logged and that
					// entry gets no channel, but the loop goes on with the remaining results.
					try
					{
						clients[i] = myStoreManager.createAndPutChannel(ca);
						myStoreManager.getBaseChannelListFromCache(ca.getUniqueId()).setupSubscription(sas[i].getListener());
						sas[i].setChannel(clients[i]);
					}
					catch (Exception e)
					{
						Constants.logger.error(e);
					}
				}
			}
			else
			{
				// fillInStackTrace records the current call stack on the exception before it is
				// handed to the subscription entry.
				asex[i].fillInStackTrace();
				sas[i].setException(asex[i]);
			}
		}
	}

}
