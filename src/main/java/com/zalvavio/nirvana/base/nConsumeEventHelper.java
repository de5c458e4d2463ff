/*
 * Static accessors that return a client consume event's channel and durable identifier by
 * delegating to its own getters.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelImpl;

public class nConsumeEventHelper {
	public static nChannelImpl getEventChannel(com.zalvavio.nirvana.client.nConsumeEvent event) { 
		return event.getChannel();
	}
	
	public static long getDurableIdentifier(com.zalvavio.nirvana.client.nConsumeEvent event) { 
		return event.getNamedId();
	}
}
