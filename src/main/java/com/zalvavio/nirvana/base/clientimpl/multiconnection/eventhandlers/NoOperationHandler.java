/*
 * Default handler placed in every dispatch slot. It rejects any event that has no real handler by
 * throwing UnsupportedOperationException in either direction, after optionally logging the event's
 * class.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * An event handler which simply doesn't process the event
 */
class NoOperationHandler extends EventHandler
{
	/**
	 * Controls only logging; the exception is thrown either way.
	 */
	private boolean shouldLogEvents;

	NoOperationHandler(int which, EventProcessor eventProcessor, boolean shouldLogEvents)
	{
		super(which, eventProcessor);
		this.shouldLogEvents = shouldLogEvents;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		if(shouldLogEvents)
		{
			HSLogger.println("Received Event that we will not process " + event.getClass().toString());
		}
		throw new UnsupportedOperationException("Unsupported operation in HS environment event: " + event.getClass().getSimpleName());
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper eventInMapping)
	{
		if(shouldLogEvents)
		{
			HSLogger.println("Received Event that we will not process " + eventInMapping.getOriginalEvent().getClass().toString());
		}
		// The inbound message names the original event's class, since the wrapper itself is not
		// the rejected event.
		throw new UnsupportedOperationException("Unsupported operation in HS environment event: " + eventInMapping.getOriginalEvent().getClass().getSimpleName());
	}
}
