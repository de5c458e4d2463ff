/*
 * Relays an asynchronous reply for a channel iterator in two steps: response() hands the reply to
 * the client channel list along with this callback, and execute() passes a reply to the iterator.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nRequestCallback;

public class ChannelIteratorCallback implements nRequestCallback
{
	private final nChannelIterator myIterator;
	private final nClientChannelList myList;
	
	
	public ChannelIteratorCallback(nChannelIterator iterator, nClientChannelList list)
	{
		myIterator = iterator;
		myList = list;
	}
	
	public void response(nEvent evt, nEvent response)
	{
		try
		{
			// The callback itself goes with the reply, pairing the two.
			myList.pushAsyncResponse(this, response);
		}
		catch (Throwable t)
		{
			// Any throwable stops here, so the caller never sees it; only the log records it.
			fLogger.log.report(2,"Exception thrown in ChannelIteratorCallback.response() : "+t.getMessage());
			fLogger.log.report(2, t);
		}
	}

	public void execute(nEvent response)
	{
		try
		{
			myIterator.handleAsyncResponse(response);
		}
		catch (Throwable t)
		{
			fLogger.log.report(2,"Exception thrown in ChannelIteratorCallback.execute() : "+t.getMessage());
			fLogger.log.report(2, t);
		}
	}

}
