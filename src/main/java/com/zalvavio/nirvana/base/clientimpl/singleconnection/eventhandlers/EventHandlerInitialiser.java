/*
 * Creates one handler for each supported event type and binds it to the given dispatcher. Nothing
 * is kept here, because each handler's constructor registers it with the dispatcher, so the
 * dispatcher's array holds the only reference. Each handler gets the collaborators it updates from
 * the connection manager, such as the store manager for channel events or the realm manager for
 * realm events.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;

public class EventHandlerInitialiser
{
    public void initialiseEventHandlers(final ClientEventDispatcher clientEventDispatcher,
            final ClientConnectionManagerImpl manager)
    {
        // This check runs only when assertions are enabled. Without them, a null collaborator
        // surfaces only when a handler first uses it.
        assert clientEventDispatcher != null && manager != null && manager.getRealmManager() != null && manager.getStoreManager() != null && manager.getExceptionListenerManager() != null && manager.getEventProcessor() != null && manager.getMulticastManager() != null && manager.getQueueReaderManager() != null && manager.getAttributes() != null;
        // Order matters only when two handlers use the same event id. The one constructed later
        // takes the slot and keeps the earlier one as its fallback.
        new nAddRealmHandler(clientEventDispatcher, manager.getRealmManager());

        // This handler also takes the store manager helper, which it uses to find the base channel
        // whose attributes it removes.
        new nChannelNotFoundExceptionHandler(clientEventDispatcher, manager.getStoreManager(),
                manager.getExceptionListenerManager(), manager.getStoreManagerHelper());

        new nClientHeartBeatHandler(clientEventDispatcher);

        new nConnectionUpdateHandler(clientEventDispatcher, manager.getStoreManager());

        new nDeleteChannelHandler(clientEventDispatcher, manager.getStoreManager());

        new nDelRealmHandler(clientEventDispatcher, manager.getRealmManager());

        new nExceptionHandler(clientEventDispatcher, manager.getExceptionListenerManager());

        new nFindAndSubscribeHandler(clientEventDispatcher, manager.getStoreManager());

        new nFlowControlHandler(clientEventDispatcher, manager.getStoreManager(), manager.getEventProcessor());

        new nManagedNamedSubHandler(clientEventDispatcher, manager.getStoreManager());

        new nMulticastDetailsHandler(clientEventDispatcher, manager.getStoreManager(),
                manager.getMulticastManager(), manager);

        new nPublishedHandler(clientEventDispatcher,manager.getStoreManager(),
                manager.getMulticastManager());

        new nPublishedJoinHandler(clientEventDispatcher);

        new nPurgeHandler(clientEventDispatcher,  manager.getStoreManager());

        new nQueueTransactionStatusHandler(clientEventDispatcher,
                manager.getQueueReaderManager());

        new nRemoveSubHandler(clientEventDispatcher, manager.getStoreManager());

        new nSecurityHandler(clientEventDispatcher, manager.getExceptionListenerManager());

        new nServerDisconnectHandler(clientEventDispatcher);

        new nServerRedirectHandler(clientEventDispatcher, manager.getAttributes().isFollowTheMaster(), manager);

        new nTimeOutUpdateHandler(clientEventDispatcher, manager);

        new nUserSubscribeHandler(clientEventDispatcher, manager.getStoreManager());

        new nHeartBeatHandler(clientEventDispatcher);

        new nUserFindHandler(clientEventDispatcher, manager.getStoreManager());

        new nGetChannelListHandler(clientEventDispatcher, manager.getStoreManager());

        new nMakeChannelHandler(clientEventDispatcher,manager.getStoreManager());

        new nMakeChannelsHandler(clientEventDispatcher, manager.getStoreManager());

        new nDeleteChannelsHandler(clientEventDispatcher, manager.getStoreManager());
    }
}
