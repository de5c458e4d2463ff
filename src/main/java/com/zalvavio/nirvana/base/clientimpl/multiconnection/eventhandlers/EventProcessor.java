/*
 * Dispatches each event to the handler registered for its event ID, both when an event is sent and
 * when its result comes back. It also exposes the shared list of hidden client connections to the
 * handlers.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSCommonHelper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.List;

public class EventProcessor
{
	private final EventHandler[] myEventHandlers;
	private final List<ClientConnectionManager> clientConnectionsState;
	private boolean isClosed = false;
	
	public EventProcessor(boolean shouldLogEvents, List<ClientConnectionManager> clientConnectionsState)
	{
		this.clientConnectionsState = clientConnectionsState;
		// The table must exist before the loop, since each NoOperationHandler constructor writes
		// itself into it; slots 0 to 126 all start as no-op, and an ID outside that range makes
		// the lookup throw ArrayIndexOutOfBoundsException.
		myEventHandlers = new EventHandler[127];
		for (int index = 0; index < 127; index++)
		{
			myEventHandlers[index] = new NoOperationHandler(index, this, shouldLogEvents);
		}
	}
	
	void registerHandler(int index, EventHandler handler)
	{
		if (handler != null)
		{
			myEventHandlers[index] = handler;
		}
		else
		{
			throw new IllegalStateException("Cannot pass a null client event handler");
		}
	}
	
	public OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		if (isClosed || event == null)
		{
			return null;
		}
		return myEventHandlers[event.getId()].processEventOutbound(event);
	}
	
	public nEvent processEventInbound(OutgoingEventMultiplexWrapper eventInMapping)
	{
		if (isClosed || eventInMapping == null)
		{
			return null;
		}
		// Inbound dispatch uses the original outbound event's ID, so the handler that wrapped the
		// request also builds its result.
		return myEventHandlers[eventInMapping.getOriginalEvent().getId()].processEventInbound(eventInMapping);
	}
	
	public int getCountOfConnections()
	{
		return clientConnectionsState.size();
	}
	
	public List<ClientConnectionManager> getClientConnectionsHidden()
	{
		// The field itself is returned, so callers share the same list; a position in it is the
		// connection number used by handlers.
		return clientConnectionsState;	
	}
	
	public String getHiddenConnectionsIDs()
	{
		return HSCommonHelper.createHSSessionInfo(clientConnectionsState);
	}
}
