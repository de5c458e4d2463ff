/*
 * Forwards each published event from the multicast in-sync callback onto one client channel list,
 * and logs any exception the push throws instead of passing it on.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;
import com.zalvavio.nirvana.client.nClientChannelList;

class ChannelInSyncCallback implements nMulticastInSyncCallback
{

 	private final nClientChannelList myChan;
	
	ChannelInSyncCallback(nClientChannelList c) {
		myChan = c;
	}
	
	public void processEvent(nPublished p) {		
		try {
			myChan.push(p);
		} catch ( Exception e ) {
			Constants.logger.warn(e);
		}
	}
}
