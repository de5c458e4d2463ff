/*
 * Reacts to a server flow-control event for a channel by restarting its subscription. It writes a
 * remove-subscription request, then a new subscription that starts just after the last event the
 * channel received. Both requests are marked asynchronous, so neither write waits for a reply.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nFlowControlHandler extends ClientEventHandler
{

	private final nStoreManagerImpl myStoreManager;
	private final nEventProcessor myEventProcessor;

	nFlowControlHandler(final ClientEventDispatcher clientEventDispatcher, final nStoreManagerImpl storeManager,
			final nEventProcessor eventProcessor)
	{
		super(nEventFactory.USER_FLOW_CONTROL, clientEventDispatcher);
		myStoreManager = storeManager;
		myEventProcessor = eventProcessor;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nFlowControl fc = (nFlowControl) event;
		nChannelImpl channel = myStoreManager.getBaseChannelListFromCache(fc.getChannelId());
		try
		{
			// The removal is written first, so the new subscription follows it on the connection.
			nRemoveSub rsub = new nRemoveSub(fc.getChannelId(), -1);
			rsub.setSynchronous(false);
			myEventProcessor.writeEvent(rsub);

			// Resuming at lastReceivedEID() + 1 avoids repeating the last delivered event: if
			// event 41 was the last received, delivery restarts at 42. Priority and multicast are
			// both turned off for the new subscription.
			nUserSubscribe us = new nUserSubscribe(channel.getBaseChannelAttributes(), channel.lastReceivedEID() + 1, null, -1, -1, false);
			us.setMaintainPriority(false);
			us.setUseMulticast(false);
			us.setSynchronous(false);
			myEventProcessor.writeEvent(us);
		}
		catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e)
		{
			if (Constants.logger.isDebugEnabled())
			{
				Constants.logger.debug("Failed to process server originating event.", e);
			}
		}
	}
}
