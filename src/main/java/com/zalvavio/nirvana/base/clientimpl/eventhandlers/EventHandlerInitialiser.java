/*
 * Wires the client's event handlers into a dispatcher by constructing one of each, giving each one
 * only the managers it uses from the connection manager. The new objects are not kept here, so any
 * effect comes from their constructors; for ClientEventHandler subclasses this means registering
 * in the dispatcher's slot for their event id. A second call on the same dispatcher would add a
 * further set of handlers that take the first set as their fallbacks.
 */
package com.zalvavio.nirvana.base.clientimpl.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nConnectionManager;

public class EventHandlerInitialiser {

    public void initialiseEventHandlers(ClientEventDispatcher dispatcher,
            nConnectionManager connectionManager) {

        // With assertions disabled these checks do nothing, and a null dispatcher or manager only
        // fails later, when a handler is built or uses it.
        assert dispatcher != null;
        assert connectionManager != null;
        assert connectionManager.getRealmManager() != null;
        assert connectionManager.getStoreManager() != null;
        assert connectionManager.getExceptionListenerManager() != null;
        assert connectionManager.getDataGroupManager() != null;
        assert connectionManager.getEventProcessor() != null;
        assert connectionManager.getMulticastManager() != null;
        assert connectionManager.getQueueReaderManager() != null;
        assert connectionManager.getAttributes() != null;
        assert connectionManager.getSessionAttributesList() != null;

        // If two of these handlers use the same event id, the one built later takes the slot and
        // keeps the earlier one as its fallback, so this order matters.
        new nAddRealmHandler(dispatcher, connectionManager.getRealmManager());
        new nChannelNotFoundExceptionHandler(dispatcher, connectionManager
                .getStoreManager(), connectionManager
                .getExceptionListenerManager());
        new nClientHeartBeatHandler(dispatcher);
        new nConnectionUpdateHandler(dispatcher, connectionManager.getStoreManager());
        new nDataGroupAdminHandler(dispatcher, connectionManager
                .getDataGroupManager());
        new nDeleteChannelHandler(dispatcher, connectionManager.getStoreManager(),
                connectionManager.getExceptionListenerManager());
        new nDelRealmHandler(dispatcher, connectionManager.getRealmManager());
        new nExceptionHandler(dispatcher, connectionManager.getExceptionListenerManager());
        new nFindAndSubscribeHandler(dispatcher, connectionManager.getStoreManager());
        new nFlowControlHandler(dispatcher, connectionManager.getStoreManager(), connectionManager
                .getEventProcessor());
        new nManagedNamedSubHandler(dispatcher, connectionManager.getStoreManager());
        // Besides the group, store and multicast managers, this handler also receives the
        // connection manager itself.
        new nMulticastDetailsHandler(dispatcher, connectionManager.getDataGroupManager(),
                connectionManager.getStoreManager(), connectionManager.getMulticastManager(),
                connectionManager);
        new nPublishedHandler(dispatcher, connectionManager.getDataGroupManager(), connectionManager
                .getStoreManager(), connectionManager.getMulticastManager());
        new nPublishedJoinHandler(dispatcher);
        new nPurgeHandler(dispatcher, connectionManager.getStoreManager());
        new nQueueTransactionStatusHandler(dispatcher, connectionManager.getQueueReaderManager());
        new nRemoveSubHandler(dispatcher, connectionManager.getStoreManager());
        new nSecurityHandler(dispatcher, connectionManager.getExceptionListenerManager());
        new nServerDisconnectHandler(dispatcher);
        // The redirect handler receives the connection attributes, the session attributes list and
        // the connection manager.
        new nServerRedirectHandler(dispatcher, connectionManager.getAttributes(),
                connectionManager.getSessionAttributesList(), connectionManager);
        new nStreamStatusUpdateHandler(dispatcher, connectionManager.getDataGroupManager());
        new nTimeOutUpdateHandler(dispatcher, connectionManager);
        new nUserSubscribeHandler(dispatcher, connectionManager.getStoreManager());
        new nHeartBeatHandler(dispatcher);
    }
}
