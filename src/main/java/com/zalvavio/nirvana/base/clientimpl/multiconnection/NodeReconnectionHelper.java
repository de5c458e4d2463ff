/*
 * Brings a newly connected connection manager in line with the multi-connection store manager, and
 * cleans up per-connection state when a connection disconnects. Each connection is identified by
 * its position in the shared list of connection managers. That index selects its slot in the
 * hidden store, hidden durable, iterator and listener arrays of each store group. On reconnect,
 * stores are mirrored first, then durables, then asynchronous and then synchronous subscriptions,
 * because each later step reads the hidden stores or durables filled in by the earlier ones. On
 * disconnect, queue stores roll back the event ids held by that connection, while other stores
 * clear that connection's iterator entries.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.List;
import java.util.Map;

public class NodeReconnectionHelper {

    /**
     * Shared list of connections. A manager's index in it is the slot read and written in every
     * per-connection array here, so the list order and those arrays must line up.
     */
    private final List<ClientConnectionManager> myClientConnectionManagers;
    /**
     * Multi-connection store manager holding one StoreGroup per store unique id. Its stores are
     * the public view that each connection is synced against.
     */
    private final nStoreManagerImpl myStoreManager;

    /**
     * Keeps the given list object itself, so later changes by the caller to that list change the
     * indexes seen here.
     */
    public NodeReconnectionHelper(List<ClientConnectionManager> myClientConnectionManagers, nStoreManagerImpl storeManager) {
        this.myClientConnectionManagers = myClientConnectionManagers;
        this.myStoreManager = storeManager;
    }

    /**
     * Refresh the store manager of the new connection with the stores, durables and subscriptions of the other sessions
     */
    void refreshStoreManager(ClientConnectionManager newConnManager) {
        // The order matters: durables can only be found on stores already mirrored, and durable
        // subscriptions and iterators read the hidden durables set by the step before.
        refreshStores(newConnManager);
        refreshDurableObjects(newConnManager);
        handleSubscriptions(newConnManager);
        handleSyncSubscriptions(newConnManager);
    }

    /**
     * Clean up the connection data
     */
    void cleanUpOnDisconnect(ClientConnectionManager connectionManager) {
        // This index finds the connection's event ids and iterator slots in each store group.
        int connIndex = myClientConnectionManagers.indexOf(connectionManager);

        for (nAbstractChannel abstractChannel : myStoreManager.getStores()) {
            StoreGroup storeGroup = myStoreManager.getStoreList(abstractChannel.getStoreAttributes().getUniqueId());
            // A store without a group has no per-connection state, so there is nothing to clean.
            if (storeGroup ==null) continue;

            // Queues hold consumed event ids per connection, which must be rolled back, while
            // other stores hold synchronous iterators per connection.
            if (abstractChannel.getStoreAttributes().getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE) {
                long storeId = storeGroup.getPublicStore().getStoreAttributes().getUniqueId();

                // Rollback is only tried while the queue still has readers. The ids are taken and
                // cleared from the group in one call, and an empty list never reaches the reader
                // manager.
                if(myStoreManager.getReaderManager().hasStoreReaders(storeId)) {
                    List<Long> eidsToBeRolledBack = storeGroup.getAndCleanEidsByConnection(connIndex);
                    if (eidsToBeRolledBack.size()>0)
                        myStoreManager.getReaderManager().rollbackOnDisconnect(eidsToBeRolledBack, storeId);
                }
            } else {
                // For non-queue stores, every iterator manager drops its entry at this
                // connection's index.
                Map<?, SynchronousEventConsumerManager> iteratorManagers = storeGroup.getIteratorManagers();
                for (Map.Entry<?, SynchronousEventConsumerManager> iteratorEntry : iteratorManagers.entrySet()) {
                    SynchronousEventConsumerManager iteratorManager = iteratorEntry.getValue();
                    iteratorManager.clearWrapperEntry(connIndex);
                }
            }
        }
    }

    /**
     * Mirrors onto the new connection every store held by the other connections. A connection
     * whose store list is the very same list object as the new connection's is skipped too, since
     * those stores are already there.
     */
    private void refreshStores(ClientConnectionManager nChCon) {
        List<nAbstractChannel> nChConStores = nChCon.getStoreManager().getStores();
        for (ClientConnectionManager connectionManager : myClientConnectionManagers) {
            List<nAbstractChannel> stores = connectionManager.getStoreManager().getStores();
            if (connectionManager != nChCon && stores != nChConStores) {
                for (nAbstractChannel channel : stores) {
                    addLocalStoreToHSSession(channel, nChCon);
                }
            }
        }
    }

    /**
     * Recreates synchronous iterators on the new connection for each iterator manager that has no
     * iterator at the new index and reports that one should be added there. The iterator is
     * rebuilt from the saved metadata (start event id, selector, auto-ack and store event
     * mappings) against the connection's hidden store.
     */
    private void handleSyncSubscriptions(ClientConnectionManager nChCon) {
        int newConnIndex = myClientConnectionManagers.indexOf(nChCon);
        List<nAbstractChannel> stores = myStoreManager.getStores();
        for (nAbstractChannel store : stores) {
            long storeId = store.getStoreAttributes().getUniqueId();
            StoreGroup storeGroup = myStoreManager.getStoreList(storeId);
            Map<?, SynchronousEventConsumerManager> allSubscriberIterators = storeGroup.getIteratorManagers();
            for (Map.Entry<?, SynchronousEventConsumerManager> entry : allSubscriberIterators.entrySet()) {
                SynchronousEventConsumerManager iteratorManager = entry.getValue();
                if ( iteratorManager.getChannelIterators()[newConnIndex] == null && iteratorManager.shouldAddIterator(newConnIndex)) {
                    IteratorMetaData iteratorMetaData = iteratorManager.getIteratorMetaData();
                    DurableGroup durableGroup = storeGroup.getDurableManager().getDurableGroup(iteratorMetaData.durableID);
                    // If no durable group exists for the saved durable id, the iterator is created
                    // with a null durable. Otherwise the connection's own copy of the durable is
                    // used.
                    nDurable durable = (durableGroup == null) ? null : durableGroup.getHiddenDurableList()[newConnIndex];
                    try {
                        // The hidden store at the new index is cast to nChannel, so that slot must
                        // hold a channel.
                        nChannelIteratorWrapper iterator = new nChannelIteratorWrapper(myStoreManager, ((nChannel) storeGroup.getHiddenStoreList()[newConnIndex]),
                                iteratorMetaData.startEID, iteratorMetaData.selector, durable, iteratorMetaData.autoAck, iteratorMetaData.storeEventMappings);
                        iteratorManager.setChannelIterator(iterator, newConnIndex);
                    } catch (nNameAlreadyBoundException | nSelectorParserException | nUnexpectedResponseException | nSessionPausedException |
                             nSessionNotConnectedException | nRequestTimedOutException e) {
                        // A failure is only logged and the loop goes on. The slot stays null, so a
                        // later refresh passes the null check and tries again.
                        nConstants.logger.error(e);
                    }
                }
            }
        }
    }


    /**
     * Makes sure the given connection has its own copy of a store, and that the store group
     * records that copy in the connection's hidden slot. When the connection lacks the store, a
     * find request carrying the store's attributes is sent through it. On a find reply, a channel
     * or a queue is created in the connection's single-connection store manager, depending on the
     * mode returned. A not-found reply is only logged, and send failures or illegal arguments are
     * logged at trace level, leaving the connection without the store.
     */
    private void addLocalStoreToHSSession(nAbstractChannel channel, ClientConnectionManager connectionManager) {
        long storeId = channel.getStoreAttributes().getUniqueId();
        if (connectionManager.getStoreManager().get(storeId) == null) {
            // get channel from session
            nUserFind channelAttributesEvent = new nUserFind(myStoreManager.getStoreManagerHelper().getAttributes(channel));
            try {
                nEvent response = connectionManager.getEventProcessor().writeEvent(channelAttributesEvent);
                if (response instanceof nUserFind) {
                    nChannelAttributes attributes = ((nUserFind)response).getChannelAttributes();
                    if (attributes.getChannelMode() == com.zalvavio.nirvana.client.nChannelAttributes.CHANNEL_MODE) {
                        ((com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl) connectionManager.getStoreManager()).createAndPutChannel(attributes);
                        HSLogger.println(fLogLevel.DEBUG, "Successfully obtained channel " + attributes.getName() + " on : " + connectionManager.getSessionInfo());
                    } else {
                        ((com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl) connectionManager.getStoreManager()).createAndPutQueue(attributes);
                        HSLogger.println(fLogLevel.DEBUG, "Successfully obtained queue " + attributes.getName() + " on : " + connectionManager.getSessionInfo());
                    }

                    // The new copy is added to the group only if the group exists and the
                    // connection's slot is still empty, so an existing hidden store is never
                    // replaced.
                    if (myStoreManager.getStoreList(storeId) != null &&
                        myStoreManager.getStoreList(storeId).getHiddenStoreList()[myClientConnectionManagers.indexOf(connectionManager)]
                                == null) {
                        myStoreManager.getStoreList(storeId).addHiddenStore( connectionManager.getStoreManager().get(storeId), connectionManager);
                    }
                } else if (response instanceof nChannelNotFoundExceptionEvent) {
                    if (channel instanceof nChannel) {
                        HSLogger.println(fLogLevel.DEBUG, "Unable to find channel " + (((nChannel) channel).getName()) + " on : " + connectionManager.getSessionInfo());
                    }
                    else if (channel instanceof nQueue) {
                        HSLogger.println(fLogLevel.DEBUG, "Unable to find queue " + (((nQueue) channel).getName()) + " on : " + connectionManager.getSessionInfo());
                    }
                }
            } catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e) {
                HSLogger.println(fLogLevel.TRACE, "Failed to send event: " + channelAttributesEvent.getClass().getSimpleName()
                        + " to connection : " + connectionManager.getSessionInfo(), e);
            } catch (nIllegalArgumentException e) {
                HSLogger.println(fLogLevel.TRACE, "Failed to obtain channel " + channel.getStoreAttributes().getName()
                        + " on : " + connectionManager.getSessionInfo(), e);
            }
        } else if (myStoreManager.getStoreList(storeId) != null &&
                myStoreManager.getStoreList(storeId).getHiddenStoreList()[myClientConnectionManagers.indexOf(connectionManager)] == null) {
            // The connection already has the store, so only the group's empty slot for it is
            // filled.
            myStoreManager.getStoreList(storeId).addHiddenStore( connectionManager.getStoreManager().get(storeId), connectionManager);
        }
    }

    /**
     * Copies durables onto the new connection for each store held by the other connections. Unlike
     * refreshStores, a store list that is the same object as the new connection's is not skipped.
     */
    private void refreshDurableObjects(ClientConnectionManager nChCon) {
        for (ClientConnectionManager connectionManager : myClientConnectionManagers) {
            List<nAbstractChannel> stores = connectionManager.getStoreManager().getStores();
            if (connectionManager != nChCon) {
                for (nAbstractChannel channel : stores) {
                    addLocalDurableToHSSession(channel, nChCon);
                }
            }
        }
    }

    /**
     * Runs only for a store that is a channel both in the group and on the connection. Each of the
     * group's durables is looked up by name on the connection's channel and placed in the
     * connection's slot if that slot is empty. A missing durable is logged. Any exception logs a
     * warning and returns, so the remaining durable groups of this store are not processed.
     */
    private void addLocalDurableToHSSession(nAbstractChannel channel, ClientConnectionManager connectionManager) {
        long storeId = channel.getStoreAttributes().getUniqueId();
        StoreGroup localStoreGroup = myStoreManager.getStoreList(storeId);
        nAbstractChannel connStore = connectionManager.getStoreManager().get(storeId);
        if (myStoreManager.getStoreList(storeId) != null &&
                myStoreManager.getStoreList(storeId).getPublicStore() instanceof nChannel &&
                        connStore instanceof nChannel) {
                for (DurableGroup durableGroup : localStoreGroup.getDurableManager().getDurableGroups()) {
                    String durableName = durableGroup.getBaseNamedObject().getName();
                    try {
                        int connIndex = myClientConnectionManagers.indexOf(connectionManager);
                        nDurable durable;
                        if ((durable = ((nChannel) connStore).getDurableManager().get(durableName)) != null) {
                            if (durableGroup.getHiddenDurableList()[connIndex] == null) {
                                durableGroup.addHiddenDurable(durable, connIndex);
                                HSLogger.println(fLogLevel.DEBUG, "Successfully obtained durable " + durable.getName() + " on : "
                                        + connectionManager.getSessionInfo());
                            }
                        } else {
                            HSLogger.println(fLogLevel.DEBUG, "Failed to obtain durable " + durableName + " on channel "
                                    + ((nChannel) connStore).getName() + " from connection : " + connectionManager.getSessionInfo());

                        }
                    } catch (Exception e) {
                        HSLogger.println(fLogLevel.WARN, "Error while trying to obtain durable " + durableName + " on channel "
                                + ((nChannel) connStore).getName() + " from connection " + connectionManager.getSessionInfo(), e);
                        return;
                    }
                }
            }
    }

    /**
     * For each store with an active asynchronous subscription, re-subscribes on the new connection
     * when that connection has the store and no subscriber on it yet. Before subscribing, the
     * connection's cached base channel list gets the paused flag of the public store's base
     * channel, so the new subscription starts in the same paused state.
     */
    private void handleSubscriptions(ClientConnectionManager nChCon) {
        //iterate all channels and get their subscribers
        for (nAbstractChannel store : myStoreManager.getStores()) {
            long storeId = store.getStoreAttributes().getUniqueId();
            AsynchronousEventListener asyncEventListener = myStoreManager.getStoreList(storeId).getAsyncEventListener();
            if (asyncEventListener.hasActiveSubscription()) {
                nAbstractChannel connStore = nChCon.getStoreManager().get(storeId);
                if (connStore != null) {
                    nChannelImpl channel1 = myStoreManager.getStoreManagerHelper().getBaseChannel(connStore);
                    // A non-null subscriber means this connection is already subscribed, so
                    // repeated refreshes do not subscribe twice.
                    if (channel1.getChannelList().getSubscriber() == null) {
                        ((com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl) nChCon.getStoreManager()).
                                getBaseChannelListFromCache(connStore.getStoreAttributes().getUniqueId()).
                                setPaused(myStoreManager.getStoreManagerHelper().getBaseChannel(store).isPaused());
                        addSubscription(nChCon, storeId);
                    }
                }
            }
        }
    }

    /**
     * Takes the base channel from the connection's hidden slot. It also takes the connection's own
     * listener from the multiplexer's hidden listener list at the same index. It then subscribes
     * as durable or plain, according to the saved listener state. If no base channel comes back,
     * the subscription is skipped with a warning.
     */
    private void addSubscription(ClientConnectionManager nChCon, long channel) {
        nChannelImpl dupChannel;
        if ((dupChannel = getStoreToUse(nChCon, channel)) == null) {
            HSLogger.println(fLogLevel.WARN, "Unable to find channel " + channel + " on connection " + nChCon.getSessionInfo() +
                    ". Therefore subscription cannot be re-established");
            return;
        }

        AsynchronousEventListener asyncEventListener = myStoreManager.getStoreList(channel).getAsyncEventListener();
        nEventListener eventListener =
                asyncEventListener.getEventListenerMultiplexer().getHiddenEventListeners().get(myClientConnectionManagers.indexOf(nChCon));
        if (asyncEventListener.isDurableSubscription()) {
            addDurableSubscriber(nChCon, eventListener, dupChannel, asyncEventListener, channel);
        } else {
            addSubscriber(nChCon, eventListener, dupChannel, asyncEventListener);
        }
    }

    /**
     * Plain subscription using the saved selector, event id, priority and infinite-window
     * settings. Any of the listed exceptions is logged as a warning and not rethrown, so
     * reconnection goes on for the other stores.
     */
    private void addSubscriber(ClientConnectionManager nConn, nEventListener eventListener, nChannelImpl dupChannel, AsynchronousEventListener asyncEventListener) {
        try {
            HSLogger.println(fLogLevel.DEBUG, "Adding subscription to " + dupChannel.getBaseChannelAttributes().getName() + " from connection: " +
                    nConn.getSessionInfo());

            dupChannel.addSubscriber(eventListener, asyncEventListener.getSelector(), asyncEventListener.getEID(), false,
                    asyncEventListener.isMaintainPriority(), asyncEventListener.isInfiniteWindow());
        } catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException |
                 nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException e) {
            HSLogger.println(fLogLevel.WARN, "Exception while adding subscription on connection: " +
                    nConn.getSessionInfo() + " " + e.getMessage(), e);
        }
    }

    private void addDurableSubscriber(ClientConnectionManager nConn, nEventListener eventListener, nChannelImpl dupChannel,
                                      AsynchronousEventListener asyncListener, long channel) {
        int indexOf = myClientConnectionManagers.indexOf(nConn);
        // The durable is the connection's copy at its index in the durable group, which
        // refreshDurableObjects fills earlier in the same refresh.
        nDurable durable = myStoreManager.getStoreList(channel).getDurableManager().getDurableGroup(asyncListener.getDurableID()).getHiddenDurableList()[indexOf];
        if (durable == null) {
            HSLogger.println(fLogLevel.WARN, "Unable to find durable on channel " + dupChannel.getBaseChannelAttributes().getName() + ". Therefore subscription " +
                    "to this object cannot be re-established");
            return;
        }

        try {
            HSLogger.println(fLogLevel.DEBUG, "Adding durable subscription to " + dupChannel.getBaseChannelAttributes().getName() + " for durable " + durable.getName() +
                    " from connection: " + nConn.getSessionInfo());

            // The saved event id is a long, but this call takes an int, so the cast keeps only the
            // low 32 bits of values beyond the int range.
            dupChannel.addSubscriber(eventListener, durable, asyncListener.getSelector(), false, (int) asyncListener.getEID());
        } catch(nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException |
                nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException |
                nNameDoesNotExistException | nNameAlreadyBoundException | nIllegalArgumentException e) {
            HSLogger.println(fLogLevel.WARN, "Exception while adding subscription on connection: " + nConn.getSessionInfo() + " " + e.getMessage(), e);
        }
    }

    /**
     * Returns the base channel behind the connection's hidden store for the given store id. The
     * parameter named channel holds that id.
     */
    private nChannelImpl getStoreToUse(ClientConnectionManager nChCon, long channel) {
        int indexOf = myClientConnectionManagers.indexOf(nChCon);
        StoreGroup storeGroup = myStoreManager.getStoreList(channel);
        nAbstractChannel nChannel = storeGroup.getHiddenStoreList()[indexOf];
        return myStoreManager.getStoreManagerHelper().getBaseChannel(nChannel);
    }
}
