/*
 * Connection handler for a loop connection that passes each read event, cast to nEvent, straight
 * to its event processor. The processor is closed only once, however often closeHandler is called.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Protocol Command handlers for loop connection
 */
class LoopEventCallback implements fConnectionHandler {

	private final nEventProcessor myEventProcessor;
	private boolean isClosed=false;

	LoopEventCallback(nEventProcessor anEventProcessor) {
		myEventProcessor = anEventProcessor;
	}
	
	public void closeHandler() {
		if( isClosed )
		{
			return;
		}
		isClosed=true;
		myEventProcessor.close();
	}

	public void readEventHandler(fBaseEvent anEvent) {
		// The cast throws ClassCastException for an event that is not an nEvent.
		myEventProcessor.processEvent((nEvent)anEvent);
	}

	public String getName() {
		return "nSession:Loop:";
	}

	public boolean requestPriorityRead() {
		return false;
	}
}
