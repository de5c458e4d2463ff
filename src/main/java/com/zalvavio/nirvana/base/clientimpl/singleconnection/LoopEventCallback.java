/*
 * Connection handler for a loop connection: each event read is handed straight to the event
 * processor, and closing the handler closes the session.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nSession;

class LoopEventCallback implements fConnectionHandler {

	private final nEventProcessorImpl myEventProcessor;
	private final nSession mySession;
	private boolean isClosed = false;

	
	LoopEventCallback(nEventProcessorImpl aProcessor, nSession aSession) {
		this.myEventProcessor = aProcessor;
		this.mySession = aSession;
	}

	public void closeHandler() {		
		// The flag makes the session close at most once; later calls return at once.
		if (isClosed) return;
		isClosed = true;
		mySession.close();				
	}


	public void readEventHandler(fBaseEvent evt) {
		// The cast assumes every event read on this connection is an nEvent.
		myEventProcessor.processEvent((nEvent) evt);
	}

	public String getName() {
		return "nSession:Loop:";
	}


}
