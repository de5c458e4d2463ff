/*
 * Sums queue details from the replies of several connections into the caller's nGetDetails
 * request. The outbound wrapper is built with the event processor. The inbound side reads each
 * synchronous callback wrapper's inbound event, adds up event, reader and memory totals, keeps the
 * earliest non-zero first-event time and the latest last-event time, and writes them onto the
 * original event it returns.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

class nQueueDetailsHandler extends EventHandler {

	nQueueDetailsHandler(EventProcessor eventProcessor) {
		super(nEventFactory.QUEUE_DETAILS, eventProcessor);
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nGetDetails)event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent) {
		int inboundNumberOfEvents = 0;
		int inboundNumberOfReaders = 0;
		long firstEventTime = 0;
		long lastEventTime = 0;
		int totalMemorySize = 0;

		// Add up all the results and assign them to the original event to pass it
		// up the stack
		nEvent[] outgoingEventWrappers = outgoingEvent.getOutgoingEventWrappers();
		int numberOfWrappers = outgoingEventWrappers.length;
		for (int i = 0; i < numberOfWrappers; i++) {
			nSynchronousCallbackWrapper outgoingEventWrapper = (nSynchronousCallbackWrapper) outgoingEventWrappers[i]; 
			// Replies whose id is not QUEUE_DETAILS, such as an exception event, are left out of
			// every total.
			if((outgoingEventWrapper).getInboundEvent().getId()==nEventFactory.QUEUE_DETAILS){
				nGetDetails inboundEvent = (nGetDetails)outgoingEventWrapper.getInboundEvent();
				inboundNumberOfEvents = inboundNumberOfEvents + inboundEvent.getNoOfEvents();
				inboundNumberOfReaders = inboundNumberOfReaders + inboundEvent.getNoOfReaders();
				// Earliest first-event time; 0 means none seen yet
				if(inboundEvent.getFirstEventTime() > 0 && (firstEventTime == 0 || firstEventTime > inboundEvent.getFirstEventTime())) firstEventTime = inboundEvent.getFirstEventTime();
				// For first-event times 0, 200 and 150, the 0 is skipped, 200 is taken and 150
				// then replaces it. lastEventTime starts at 0 and ends as the largest value
				// reported, so 0, 500 and 300 give 500.
				if(lastEventTime < inboundEvent.getLastEventTime()) lastEventTime = inboundEvent.getLastEventTime();
				// The running sum is held as an int, and each step casts the long addition back to
				// int.
				totalMemorySize = (int) (totalMemorySize + inboundEvent.getTotalMemorySize());
			}	
		}

		//Set the original event aggregating the results of the callbacks
		nGetDetails originalEvent = (nGetDetails) outgoingEvent.getOriginalEvent();
		// If no reply was QUEUE_DETAILS, every field is set to 0.
		originalEvent.setNoOfEvents(inboundNumberOfEvents);
		originalEvent.setNoOfReaders(inboundNumberOfReaders);
		originalEvent.setFirstEventTime(firstEventTime);
		originalEvent.setLastEventTime(lastEventTime);
		originalEvent.setTotalMemorySize(totalMemorySize);
		
		return originalEvent;
	}
}
