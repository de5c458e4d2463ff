/*
 * Converts server-sent exception events into client exceptions and hands them to the registered
 * exception listeners.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;

class nExceptionHandler extends ClientEventHandler
{
	private final nExceptionListenerManager myExceptionListenerManager;

	nExceptionHandler(final ClientEventDispatcher clientEventDispatcher, final nExceptionListenerManager exceptionListenerManager)
	{
		super(nEventFactory.EXCEPTION, clientEventDispatcher);
		myExceptionListenerManager = exceptionListenerManager;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nExceptionEvent nee = (nExceptionEvent) event;
		// The factory chooses the exception from the event's exception id and is given the event's
		// string form. Nothing is thrown here, so the dispatch thread carries on after the
		// listeners run.
		nBaseClientException e = nExceptionFactory.getException(nee.getExceptionId(), nee.toString());
		myExceptionListenerManager.processException(e);
	}

}
