/*
 * Receives published multicast events, converts each to a consume event and pushes it onto a
 * client channel list.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;

public class ChannelInSyncCallback implements nMulticastInSyncCallback
{
	private nClientChannelList myChan;

	public ChannelInSyncCallback(nClientChannelList chan)
	{
		myChan = chan;
	}

	@Override
	public void processEvent(nPublished event)
	{
		try
		{
			myChan.push(nConsumeEventConverter.nPublishedTonConsumeEvent(event));
		}
		catch (Exception e)
		{
			// A conversion or push failure is only logged, so that event is not pushed.
			nConstants.logger.warn(e);
		}
	}

}
