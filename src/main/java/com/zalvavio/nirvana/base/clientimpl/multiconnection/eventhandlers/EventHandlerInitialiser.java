/*
 * Installs the full set of event handlers on one EventProcessor. Each constructor registers its
 * handler with the processor, so the instances need no other reference. Any event ID left
 * unregistered keeps the NoOperationHandler that the processor set up.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;

import java.util.List;

public class EventHandlerInitialiser
{
	public void initialiseEventHandlers(EventProcessor eventProcessor, List<ClientConnectionManager> clientConnectionManagers, nStoreManagerImpl storeManager)
	{
		// Order matters only if two handlers share an event ID, in which case the later one wins.
		new nClientHeartBeatHandler(eventProcessor);
		new nUserFindHandler(eventProcessor, storeManager);
		new nUserSubscribeHandler(eventProcessor, storeManager);
		new nManageNamedSubHandler(eventProcessor, storeManager);
		new nAckEventHandler(eventProcessor, storeManager);
		new nServerDisconnectHandler(eventProcessor);
		new nQueueTransactionStatusHandler(eventProcessor, storeManager);
		new nMakeChannelHandler(eventProcessor, storeManager);
		new nMakeChannelsHandler(eventProcessor, storeManager);
		new nDeleteChannelHandler(eventProcessor, storeManager);
		new nDeleteChannelsHandler(eventProcessor, storeManager);
		new nGetLastEIDHandler(eventProcessor, storeManager);
		new nRemoveSubHandler(eventProcessor, storeManager);
		new nPopQueueHandler(eventProcessor, storeManager);
		new nChannelIterateHandler(eventProcessor, storeManager);
		new nPublishedHandler(eventProcessor, storeManager);
		// One helper, holding the store manager and the connection list, is shared by the five
		// transactional handlers below.
		TransactionalHandlerHelper helper = new TransactionalHandlerHelper(storeManager, clientConnectionManagers);
		new nTXPublishCommitHandler(eventProcessor, helper);
		new nTXAbortHandler(eventProcessor, helper);
		new nTXCommitHandler(eventProcessor, helper);
		new nTXIsCommittedHandler(eventProcessor, helper);
		new nTXPublishRequestHandler(eventProcessor, helper);
		// This handler, like the heartbeat, server-disconnect and queue-details handlers, gets
		// only the processor, not the store manager.
		new nCancelRequestsHandler(eventProcessor);
		new nGetChannelListHandler(eventProcessor, storeManager);
		new nQueueDetailsHandler(eventProcessor);
		new nPeekQueueHandler(eventProcessor, storeManager);
		new nChangeAttributesHandler(eventProcessor, storeManager);
		new nUserPauseHandler(eventProcessor, storeManager);
	}
}
