/*
 * Forwards cancel-request events outbound with the event processor attached and produces no
 * inbound result.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nCancelRequests;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nCancelRequestsHandler extends EventHandler
{
	nCancelRequestsHandler(EventProcessor eventProcessor)
	{
		super(nEventFactory.CLIENT_CANCEL_REQUESTS, eventProcessor);
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nCancelRequests) event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper eventInMapping)
	{
		// No event is rebuilt for a cancel, so inbound dispatch yields null, the same value
		// EventProcessor returns for a null wrapper.
		return null;
	}
}
