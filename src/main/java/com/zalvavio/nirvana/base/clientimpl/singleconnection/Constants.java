/*
 * Holds the package-wide logger and the rule that picks which outgoing events may still be written
 * while a session is paused.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.client.nConstants;

class Constants
{
	/**
	 * Named after the package of the client nConstants class, not this package, so output goes to
	 * that logger.
	 */
	static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
	
	/**
	 * Only close commands pass: a queue pop whose command is CLOSE or a channel iterate whose
	 * command is sClose returns true. Every other event, including other commands of those two
	 * types, returns false.
	 */
	protected static boolean isEventAllowedOnSessionPause(nEvent evt)
	{
		// 33 is an nPopQueue event, 89 an nChannelIterate event
		if (evt.getId() == nEventFactory.QUEUE_POP && nPopQueue.class.cast(evt).getCommand() == nPopQueueCommand.CLOSE)
		{
			return true;
		}
		if (evt.getId() == nEventFactory.CHANNEL_ITERATE && nChannelIterate.class.cast(evt).getCommand() == nChannelIterate.sClose)
		{
			return true;
		}
		
		return false;
	}

}
