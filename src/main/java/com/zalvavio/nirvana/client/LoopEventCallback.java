/*
 * Adapts a session to the connection handler interface for loop connections. Read events go to the
 * session's processEvent, and closing the handler closes the session.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.nirvana.base.events.nEvent;

public class LoopEventCallback implements fConnectionHandler
{
	private nSession nSession;
	
	boolean isClosed = false;;
	
	public LoopEventCallback(nSession nSess)
	{
		nSession = nSess;
	}
	
	@Override
	public void closeHandler()
	{
		// Later calls return early, so the session is closed only once through this handler.
		if(isClosed)
		{
			return;
		}

		isClosed = true;
		nSession.close();
	}

	@Override
	public void readEventHandler(fBaseEvent theEvent)
	{
		nSession.processEvent((nEvent) theEvent);
	}
	
	@Override
	public String getName()
	{
		return "nSession:Loop:";
	}

	@Override
	public boolean requestPriorityRead()
	{
		return false;
	}
}
