/*
 * Sends one user find request for a store out over several hidden client connections and merges
 * the replies into a single store description. processEventOutbound wraps the find event with the
 * calling thread and the event processor. processEventInbound later reads one synchronous callback
 * wrapper per connection, in the same order as the hidden connection list. The first valid find
 * reply becomes the template for a merged copy with a fresh unique id, which is registered with
 * the store manager when its mode matches the requested mode. If no connection answered with a
 * find reply, the per-connection exceptions go to handleExceptions instead.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.List;

class nUserFindHandler extends EventHandler {
	/**
	 * Used both to record per-session find failures through its exception validator and to
	 * register the merged queue or channel.
	 */
	private final nStoreManagerImpl storeManager;
	/**
	 * Captured once at construction and indexed by the same position as the callback wrappers, so
	 * index x always names the same connection.
	 */
	private final List<ClientConnectionManager> clientConnectionManagers;

	nUserFindHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(nEventFactory.USER_FIND, eventProcessor);
		this.storeManager = storeManager;
		clientConnectionManagers = this.eventProcessor.getClientConnectionsHidden();
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		// The cast relies on this handler being registered only for USER_FIND events.
		nUserFind nuf = (nUserFind) event;
		HSLogger.println(fLogLevel.TRACE,
				"Sending userFind event for store: " + nuf.getChannelAttributes().getName() + " to: "
						+ eventProcessor.getHiddenConnectionsIDs() + " ");
		OutgoingEventMultiplexWrapper wrapper = new OutgoingEventMultiplexWrapper(Thread.currentThread(), nuf,
				eventProcessor);

		return wrapper;
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent) {
		nUserFind originalNUserFind = (nUserFind) outgoingEvent.getOriginalEvent();

		// There is one wrapper slot per connection; a null slot means that connection produced no
		// exchange and is reported as not connected.
		nSynchronousCallbackWrapper[] wrappers = (nSynchronousCallbackWrapper[]) outgoingEvent
				.getOutgoingEventWrappers();

		// Slots for failed connections stay null, and the whole array is handed to the store
		// manager so that each hidden store lines up with its connection index.
		nChannelAttributes[] result = new nChannelAttributes[eventProcessor.getCountOfConnections()];
		nChannelAttributes merged = null;

		// translate exceptions for all completed connections.
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];

		for (int x = 0; x < wrappers.length; x++) {
			if (wrappers[x] == null) {
				exceptions[x] = new nSessionNotConnectedException(
						" for connection: " + eventProcessor.getClientConnectionsHidden().get(x).getSessionInfo());
			} else {
				nEvent inboundEvent = wrappers[x].getInboundEvent();
				// Any reply that is not a find reply, such as an exception event, counts as a
				// failure for that connection only.
				if (inboundEvent.getId() != nEventFactory.USER_FIND) {
					final String exceptionMsg = "During finding store : %s an issue was raised against : %s "
							+ "connection will be excluded from further processing with this store. Reason : ";
					// Registers this session's failure against the store name, keyed by the
					// session id the client allocated.
					storeManager.getExceptionValidator().addInnerSessionException(
							38,
							originalNUserFind.getChannelAttributes().getName(),
							clientConnectionManagers.get(x).getClientAllocatedSessionID());
					nBaseClientException nbce = getBaseConnectionException(inboundEvent,
							originalNUserFind.getChannelAttributes().getName(), exceptionMsg,
							clientConnectionManagers.get(x).getSessionInfo());
					HSLogger.println(fLogLevel.WARN, nbce.getMessage());
					exceptions[x] = nbce;
				} else {
					result[x] = ((nUserFind) inboundEvent).getChannelAttributes();
					HSLogger.println(fLogLevel.TRACE,
							"Received response for userFind event found: " + result[x].getName() + " from connection: "
									+ clientConnectionManagers.get(x).getSessionInfo());

					// The first successful reply wins as the template. For example, if connection
					// 0 failed and connections 1 and 2 answered, merged starts from connection 1's
					// attributes.
					if (merged == null)
						merged = result[x];
				}
			}
		}

		// Only reached when every slot failed or was null, so exceptions holds an entry for each
		// connection.
		if (merged == null)
			return handleExceptions(exceptions);

		// Works on a new instance, so the id regenerated below is set on the merged object rather
		// than on the entry kept in result.
		merged = new nChannelAttributes(merged);

		merged.regenerateUniqueId();

		// A store is registered only when the found mode equals the requested mode; otherwise the
		// merged attributes are returned without creating a queue or channel.
		if (merged.getChannelMode() == originalNUserFind.getChannelAttributes().getChannelMode()) {
			if (merged.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE)
				storeManager.createAndPutQueue(merged, result);
			else
				storeManager.createAndPutChannel(merged, result);
		}

		// The original request is reused as the reply, now carrying the merged attributes.
		originalNUserFind.setChannelAttributes(merged);

		return originalNUserFind;
	}
}
