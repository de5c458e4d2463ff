/*
 * Forwards each event from a multicast in-sync callback to the client channel list it was built
 * with, logging any exception from the push as a warning instead of throwing it.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nClientChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;

public class ChannelInSyncCallback implements nMulticastInSyncCallback {
	private final nClientChannelList myChan;
	public ChannelInSyncCallback(nClientChannelList chan){
		myChan = chan;
	}
	public void processEvent(nPublished anEvent) {
		try {
			myChan.push(anEvent);
		} catch (Exception e) {
			nConstants.logger.warn(e);
		}
	}	
}
