/*
 * Handles queue pop requests for a client that spreads one logical queue over several hidden
 * connections. On the outbound side, a POP asks the reader's SynchronousEventConsumerManager to
 * issue per-connection requests and wraps them with that manager's CountDownLatch. A CLOSE writes
 * a close request to every hidden store and then removes the reader's manager from the StoreGroup.
 * On the inbound side, only for POP, the event the manager collected is copied into the original
 * request; if it is a security or general exception event, it is reported to the store manager's
 * exception listener and returned instead. Any other command throws.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nSynchronousConsumerEventCallbackWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

class nPopQueueHandler extends EventHandler {
	private final static String CLASS_NAME = nPopQueueHandler.class.getSimpleName();
	private final nStoreManagerImpl storeManager;

	nPopQueueHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.QUEUE_POP, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		nPopQueue popQueue = (nPopQueue) event;

		// readerId is used to find the reader's consumer manager and is also passed as the reader
		// id in each per-connection close request.
		long readerId = popQueue.getReaderUniqueID();
		StoreGroup storeGroup = storeManager.getStoreList(popQueue.getChannelAttributesId());
		// This reads the public store before the null check on storeGroup in the CLOSE branch, so
		// it is skipped when storeGroup is null.
		if (storeGroup != null && storeGroup.getPublicStore().getTraceLogger().isInfoEnabled()) 
			storeGroup.getPublicStore().getTraceLogger().info("HS> Pop requested " + ClientEventTraceLoggerContext.addPopQueueInfo(popQueue), CLASS_NAME);

		if (popQueue.getCommand() == nPopQueueCommand.POP) {
			SynchronousEventConsumerManager synchronousEventConsumerManager = storeGroup.getReaderEventConsumerManager(readerId);
			// The second argument is true unless the timeout is -1. The returned array is indexed
			// like the hidden connection list, and null entries mark connections with no request,
			// which the logging below skips.
			nSynchronousConsumerEventCallbackWrapper[] reqs = synchronousEventConsumerManager.requestQueueEvents(popQueue, popQueue.getTimeout() != -1);
			
			if (storeGroup.getPublicStore().getTraceLogger().isInfoEnabled()) {
				String pops = "";
				for (int i = 0; i < reqs.length; i++) {
					if (reqs[i] == null) {
						continue;
					}
					pops += ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(i)) + " ";
				}
				storeGroup.getPublicStore().getTraceLogger().info("HS> Pop requested for conns=" + pops, CLASS_NAME);
			}
			
			// The wrapper carries the current thread, the requests and the manager's own
			// CountDownLatch. processEventInbound later finds the same manager again by channel
			// attributes id and reader id to read the collected result.
			return new SynchronousConsumerOutgoingEventMultiplexWrapper(Thread.currentThread(), popQueue, reqs, synchronousEventConsumerManager,synchronousEventConsumerManager.getCountDownLatch());
		} else if (popQueue.getCommand() == nPopQueueCommand.CLOSE) {
			if(storeGroup != null) {
				// Index i walks the hidden connection list and the hidden store array in step, so
				// store slot i belongs to connection i. A null slot means the queue is not present
				// on that connection, and it is only logged at DEBUG.
				for (int i = 0; i < eventProcessor.getClientConnectionsHidden().size(); i++) {

					nAbstractChannel hiddenStore = storeGroup.getHiddenStoreList()[i];

					if(hiddenStore == null){
						HSLogger.println(fLogLevel.DEBUG, "Failed to close reader on connection: " 
								+ eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo() 
								+ " as queue is not present.");
						continue;
					}
					// Each close request is addressed to the hidden store's own unique id rather
					// than the public channel attributes id, but keeps the caller's reader id.
					nPopQueue popQueueClose = new nPopQueue(hiddenStore.getStoreAttributes().getUniqueId(), nPopQueueCommand.CLOSE, readerId);
					// A failure on one connection is logged to both the trace logger and HSLogger,
					// and the loop goes on, so the remaining connections are still sent their
					// close request.
					try {
						if (storeGroup.getPublicStore().getTraceLogger().isInfoEnabled()) 
							storeGroup.getPublicStore().getTraceLogger().info("HS> Sending pop queue close request." +
							" readerId=" + readerId + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(i)), CLASS_NAME);
						storeManager.getStoreManagerHelper().getBaseChannel(hiddenStore).writeEvent(popQueueClose);
					} catch (Exception e) {
						if (storeGroup.getPublicStore().getTraceLogger().isWarnEnabled())
							storeGroup.getPublicStore().getTraceLogger().warn("HS> Could not close sync reader." +
									" readerId=" + readerId + ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(i)) + ", reason=" + e.getMessage(), CLASS_NAME, e);
						HSLogger.println(fLogLevel.ERROR, "Could not close sync reader " + readerId + " for: " 
								+ eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo() 
								+ " due to: " + e.getMessage(), e);
					}
				} 
				// Runs after the loop whatever the per-connection outcome, so the reader's manager
				// is removed even when some close requests failed.
				storeGroup.removeReaderEventManager(readerId);
			}
			// The plain wrapper carries the original CLOSE event and is returned even when no
			// StoreGroup was found.
			return new OutgoingEventMultiplexWrapper(Thread.currentThread(), event);
		}

		// Reached for any command other than POP or CLOSE.
		throw new UnsupportedOperationException("Invalid command for event nPopQueue: " + popQueue.getCommand());
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent) {
		nEvent originalEvent = outgoingEvent.getOriginalEvent();
		nPopQueue popQueue = (nPopQueue) originalEvent;
		
		if (popQueue.getCommand() == nPopQueueCommand.POP) {
			// The StoreGroup and manager are looked up again from the event's ids rather than
			// carried in the wrapper.
			StoreGroup storeGroup = storeManager.getStoreList(popQueue.getChannelAttributesId());
			SynchronousEventConsumerManager readerEventConsumerManager = storeGroup.getReaderEventConsumerManager(popQueue.getReaderUniqueID());
			nEvent inboundEvent = readerEventConsumerManager.getInboundEvent();
				
			// With no inbound event the original request is returned unchanged.
			if(inboundEvent != null) {
				if (inboundEvent.getId() == nEventFactory.QUEUE_POP) {
					//Set the original event
					nPopQueue outgoingPopQueue = (nPopQueue) originalEvent;
					nPopQueue inboundPopQueue = (nPopQueue) inboundEvent;
					
					// Both the single event and the event batch are copied, so the caller reads
					// the result from the same object it sent.
					outgoingPopQueue.setEvent(inboundPopQueue.getEvent());
					outgoingPopQueue.setEvents(inboundPopQueue.getEvents());
				} else if (inboundEvent.getId() == nEventFactory.SECURITY_EXCEPTION) {
					nSecurity iEvent = (nSecurity) inboundEvent;
					nSecurityException nSecEx = new nSecurityException(iEvent.getMessage());
					// The exception goes to the listener, and the security event itself replaces
					// the original request as the return value.
					storeManager.getExceptionListener().processException(nSecEx);
					
					return iEvent;
				} else if (inboundEvent.getId() == nEventFactory.EXCEPTION) {
					nExceptionEvent ex = (nExceptionEvent) inboundEvent;
					// nExceptionFactory maps the carried exception id and message to a client
					// exception instance.
					nBaseClientException nEx = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
					storeManager.getExceptionListener().processException(nEx);
					
					return ex;
				}
			}	
		}

		// Reached for CLOSE, for a null inbound event, after copying a QUEUE_POP result, and for
		// any other inbound event id.
		return originalEvent;
	}
}
