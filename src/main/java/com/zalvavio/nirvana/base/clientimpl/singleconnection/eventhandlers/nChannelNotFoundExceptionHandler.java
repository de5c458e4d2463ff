/*
 * Turns a channel-not-found event into a client exception and drops the affected channel from the
 * local store. Both entry points share processEvent. Only server-originating events pass the
 * exception to the exception listeners, while a response to a client request does the cleanup and
 * discards it.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelImpl;

class nChannelNotFoundExceptionHandler extends ClientEventHandler
{
	private final nStoreManager myStoreManager;
	private final nExceptionListenerManager myExceptionListenerManager;
	private final nStoreManagerHelper myStoreManagerHelper;

	nChannelNotFoundExceptionHandler(final ClientEventDispatcher clientEventDispatcher,
			final nStoreManager storeManager, final nExceptionListenerManager exceptionListenerManager,
			final nStoreManagerHelper storeManagerHelper)
	{
		super(nEventFactory.CHANNEL_NOT_FOUND_EXCEPTION_EVENT, clientEventDispatcher);
		myStoreManager = storeManager;
		myExceptionListenerManager = exceptionListenerManager;
		myStoreManagerHelper = storeManagerHelper;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		final nBaseClientException e = processEvent(event);
		myExceptionListenerManager.processException(e);
	}

	@Override void handleClientResponseEvent(final nEvent clientInstigated, final nEvent serverInstigated)
	{
		processEvent(serverInstigated);
	}

	private nBaseClientException processEvent(final nEvent event)
	{
		nChannelNotFoundExceptionEvent cnfee = (nChannelNotFoundExceptionEvent) event;
		// The exception is built before any cleanup, so it is returned even when no cached channel
		// matches.
		nBaseClientException e = nExceptionFactory.getException(cnfee.getExceptionId(), cnfee.toString());

		// An id of -1 means the event names no channel, so there is nothing to remove.
		if (cnfee.getRequestedChannelAttributesId()!=-1)
		{
			nAbstractChannel channel = myStoreManager.get(cnfee.getRequestedChannelAttributesId());
			if (channel != null)
			{
				// Removal uses the attributes of the base channel that the helper resolves, not
				// those of the channel found by id.
				nChannelImpl reference = myStoreManagerHelper.getBaseChannel(channel);
				myStoreManager.remove( reference.getBaseChannelAttributes());
			}
		}
		return e;
	}
}
