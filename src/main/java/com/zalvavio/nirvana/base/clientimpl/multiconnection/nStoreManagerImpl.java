/*
 * Keeps, for one connection of a multi-connection session, a map from store unique id to its
 * channel or queue, plus a map from the same id to a StoreGroup that ties the store to its
 * counterpart on each connection. createAndPutChannel and createAndPutQueue check that the
 * supplied per-connection attributes agree, create a store only when no matching one exists, and
 * then call put, which retires any displaced store and builds the group. Lookups use the unique id
 * when it is set and otherwise scan by name. Removal, whether from a server delete or from the
 * state listener reporting a store destroyed on an inner connection, marks the store deleted,
 * reports an nStoreDeletedException and clears validator entries for the name. Every access to
 * myStoreList is guarded by its own monitor.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStoreDeletedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class nStoreManagerImpl
implements nStoreManager
{
    private final nQueueReaderManager myQueueReaderManager;
    /**
     * Keyed by store unique id; values are either nChannel or nQueue objects, told apart only
     * through myHelper.isQueue.
     */
    private final Long2ObjectOpenAddressingHashMap<nAbstractChannel> myStoreList;
    private final nSession mySession;
    private final nThreadManager myThreadManager;
    private final nStoreManagerHelper myHelper;
    private final ClientConnectionManagerImpl myConnectionManager;
    private final nExceptionListenerManager myExceptionListenerManager;
    /**
     * Uses the same keys as myStoreList; each StoreGroup pairs this connection's store with the
     * matching store from each connection, by list position.
     */
    private final Long2ObjectOpenAddressingHashMap<StoreGroup> connectionChannelLookup;
    /**
     * Position matters: put pairs entry i of the attribute array with connection i, and
     * getConnectionIndex returns positions in this list.
     */
    private final List<ClientConnectionManager> myClientConnectionManagers;
    private final OperationExceptionValidator myOperationValidator;
    private final StoreManagerStateListener stateListenerForSingleConnections;

    nStoreManagerImpl(final nSession aSession, final nThreadManager aThreadManager,
            final ClientConnectionManagerImpl aConnectionManager, final nQueueReaderManagerHelper helper,
            final nStoreManagerHelper aStoreManagerHelper, final nExceptionListenerManager manager,
            final List<ClientConnectionManager> aClientConnectionManagers)
    {
        myExceptionListenerManager = manager;
        myStoreList = new Long2ObjectOpenAddressingHashMap<>();
        // Passes this store manager in so the queue reader manager can reach it.
        myQueueReaderManager = new nQueueReaderManagerImpl(helper, this);
        myThreadManager = aThreadManager;
        myConnectionManager = aConnectionManager;
        mySession = aSession;
        myHelper = aStoreManagerHelper;
        myClientConnectionManagers = aClientConnectionManagers;
        connectionChannelLookup = new Long2ObjectOpenAddressingHashMap<>();
        stateListenerForSingleConnections = new StoreManagerStateListenerImpl();
        myOperationValidator = new OperationExceptionValidator(myClientConnectionManagers);
    }

    /**
     * A null store is ignored, so callers can pass whatever a map removal or replacement returned.
     * Otherwise the store's list is marked deleted, the deletion is logged, an
     * nStoreDeletedException goes to the exception listeners, and a marker event is optionally
     * pushed onto the list.
     */
    private void completeStoreLifecycle(final nAbstractChannel store)
    {
        if (store != null)
        {
            final nChannelImpl channel = myHelper.getBaseChannel(store);
            channel.getChannelList().setDeleted();
            if (channel.getTraceLogger().isInfoEnabled())
            {
                channel.getTraceLogger().info(
                        "HS> Deleted store successfully as it has been removed from the server."
                                + ClientEventTraceLoggerContext.addChAttributesInfo(channel.getBaseChannelAttributes())
                                + ", conn=" + myConnectionManager.getSessionInfo(),
                        ClientEventTraceLoggerContext.getClassNameWithPackage(nStoreManagerImpl.class));
            }

            HSLogger.println(fLogLevel.WARN,
                    "Deleting store " + channel.getBaseChannelAttributes().getName() + " as it has been removed from the server");
            final nStoreDeletedException ex = new nStoreDeletedException("The store \""
                    + channel.getBaseChannelAttributes().getName()
                    + "\" has been deleted actions will need to be taken to recover from this serverside operation", store);
            myExceptionListenerManager.processException(ex);

            // The marker event is pushed only when the connection attributes enable advising
            // asynchronous listeners of a delete.
            if (myConnectionManager.getAttributes().isAdviseAsynchronousEventListenersOfStoreDelete())
            {
                // a marker event with id -2 tells asynchronous listeners that the store is gone
                final nConsumeEvent evt = new nConsumeEvent("CHANNEL DELETED",
                        fStringByteConverter.convert("The channel has been deleted"));
                evt.setEventID(-2);
                channel.getChannelList().push(evt);
            }
        }
    }

    /**
     * Marks each store's list deleted and empties both maps under the myStoreList lock; unlike
     * completeStoreLifecycle, it raises no exception and pushes no marker event.
     */
    public void close()
    {
        synchronized (myStoreList)
        {
            final Iterator<nAbstractChannel> storeIt = myStoreList.iterator();
            while (storeIt.hasNext())
            {
                final nAbstractChannel s = storeIt.next();
                myHelper.getBaseChannel(s).getChannelList().setDeleted();
            }
            myStoreList.clear();
            connectionChannelLookup.clear();
        }
    }

    public nAbstractChannel get(final long key)
    {
        synchronized (myStoreList)
        {
            return myStoreList.get(key);
        }
    }

    /**
     * A unique id of -1 sends the lookup to a name scan; any other id consults only the id map,
     * with no name fallback when it is absent.
     */
    public nAbstractChannel get(final nChannelAttributes attrs)
    {
        if (attrs.getUniqueId() != -1)
        {
            return get(attrs.getUniqueId());
        }
        return findStore(attrs.getName());
    }

    /**
     * Returns null when put never built a group for this id.
     */
    public StoreGroup getStoreList(final long storeId)
    {
        return connectionChannelLookup.get(storeId);
    }

    /**
     * Removes every stored entry that has the same name, finishes the lifecycle of the one
     * returned, then drops the validator's entries for that name.
     */
    public void remove(final nChannelAttributes attrs)
    {
        nAbstractChannel channel = removeStoreFromHSLayer(attrs);
        completeStoreLifecycle(channel);
        myOperationValidator.removeStoreEntries(attrs.getName());
    }

    /**
     * Matching ids are collected first and removed after the loop, so the key set is not changed
     * while it is being iterated. Returns the store removed last in key-set order, or null when no
     * name matches; for example, ids 5 and 9 both named "orders" are both removed, but only one of
     * them is returned.
     */
    private nAbstractChannel removeStoreFromHSLayer(final nChannelAttributes attrs)
    {
        nAbstractChannel channel = null;

        synchronized (myStoreList)
        {

            final ArrayList<Long> storesToRemove = new ArrayList<>();
            for (Iterator<Long> it = myStoreList.keySet().iterator(); it.hasNext();)
            {
                final long id = it.next().longValue();

                nAbstractChannel store = myStoreList.get(id);
                if (store != null)
                {
                    nChannelAttributes storeAttrs = myHelper.getAttributes(store);
                    if (storeAttrs.getName().equals(attrs.getName()))// if the names of the stores are the same
                    // indicate to delete as it has been
                    // removed
                    {
                        storesToRemove.add(id);
                    }
                }
            }
            for (final Long l : storesToRemove)
            {
                channel = myStoreList.remove(l);
            }

        }
        return channel;
    }

    /**
     * The store is removed and its lifecycle completed only when the validator returns true for
     * this operation code and name; otherwise the store stays and only a debug line is written.
     */
    private void validateInnerSessionChannelRemoval(final nChannelAttributes attrs, final String connectionId)
    {
        final OperationExceptionValidator validator = getExceptionValidator();
        // 38 identifies the open channel operation
        if (validator.validateException(38, attrs.getName()))
        {
            nAbstractChannel channel = removeStoreFromHSLayer(attrs);
            completeStoreLifecycle(channel);
            myOperationValidator.removeStoreEntries(attrs.getName());
        }
        else
        {
            HSLogger.println(fLogLevel.DEBUG, "Deleting store " + attrs.getName() + " from inner session with id: "
                    + connectionId + " ,as it has been removed from the server");
        }

    }

    /**
     * Linear scan returning the first store whose name equals the argument, or null if none does.
     */
    private nAbstractChannel findStore(final String name)
    {
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> it = myStoreList.iterator();
            while (it.hasNext())
            {
                nAbstractChannel store = it.next();
                final nChannelAttributes sattrs = myHelper.getAttributes(store);
                if (sattrs.getName().equals(name))
                {
                    return store;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same id-or-name rule as get; returns null when nothing is found.
     */
    public nChannel getChannel(final nChannelAttributes attrs) throws nIllegalChannelMode
    {
        if (attrs.getUniqueId() != -1)
        {
            return validateChannel(get(attrs.getUniqueId()));
        }
        return validateChannel(findStore(attrs.getName()));
    }

    /**
     * A found store that is a queue raises nIllegalChannelMode instead of being returned.
     */
    private nChannel validateChannel(final nAbstractChannel channel) throws nIllegalChannelMode
    {
        if (channel != null)
        {
            if (myHelper.isQueue(channel) == false)
            {
                return (nChannel) channel;
            }
            throw new nIllegalChannelMode("Store is a nQueue");
        }
        return null;
    }

    /**
     * Mirrors getChannel, except that a found store which is not a queue raises
     * nIllegalChannelMode.
     */
    public nQueue getQueue(final nChannelAttributes attrs) throws nIllegalChannelMode
    {
        if (attrs.getUniqueId() != -1)
        {
            return validateQueue(get(attrs.getUniqueId()));
        }
        return validateQueue(findStore(attrs.getName()));
    }

    private nQueue validateQueue(final nAbstractChannel channel) throws nIllegalChannelMode
    {
        if (channel != null)
        {
            if (myHelper.isQueue(channel))
            {
                return (nQueue) channel;
            }
            throw new nIllegalChannelMode("Store is a nChannel");
        }
        return null;
    }

    /**
     * Only false is accepted; because isMultiplexStores always returns false, createChannel is
     * always asked for non-multiplexed stores.
     */
    public void setMultiplexStoreFlag(final boolean b)
    {
        if (b)
        {
            throw new UnsupportedOperationException("Cannot use multiplex stores with horizontally scalable sessions");
        }
        return;
    }

    public boolean isMultiplexStores()
    {
        return false;
    }

    public nQueueReaderManager getReaderManager()
    {
        return myQueueReaderManager;
    }

    /**
     * External registration is refused; the only listener is the built-in one returned by
     * getStoreManagerStateListener.
     */
    public void registerStateListener(final StoreManagerStateListener listener)
    {
        throw new UnsupportedOperationException();
    }

    public StoreManagerStateListener getStoreManagerStateListener()
    {
        return stateListenerForSingleConnections;
    }

    /**
     * validateStoreEquality runs before the lock is taken, so disagreeing attributes throw
     * UnsupportedOperationException with nothing created. A new channel is built only when no
     * store is found, the found store is a queue, or its name or id differs from attrs. For
     * example, with attrs id 7 and name "a", and a channel named "a" already under id 7, nothing
     * changes.
     */
    public void createAndPutChannel(final nChannelAttributes attrs,
            final nChannelAttributes[] multiPlatformDurableStoreAttributes)
    {
        validateStoreEquality(multiPlatformDurableStoreAttributes);
        synchronized (myStoreList)
        {
            final nAbstractChannel store = get(attrs);
            if (store == null || myHelper.isQueue(store)
                    || myHelper.getAttributes(store).getName().equals(attrs.getName()) == false
                    || myHelper.getAttributes(store).getUniqueId() != attrs.getUniqueId())
            {
                nChannel ch = null;
                try
                {
                    ch = myHelper.createChannel(attrs, mySession, myThreadManager, myConnectionManager,
                            isMultiplexStores());
                    if (ch != null && ch.getTraceLogger().isInfoEnabled())
                    {
                        ch.getTraceLogger().info("HS> Created channel successfully. "
                                + ClientEventTraceLoggerContext.addChAttributesInfo(ch.getChannelAttributes())
                                + (ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager)),
                                ClientEventTraceLoggerContext.getClassNameWithPackage(nStoreManagerImpl.class));
                    }
                }
                catch (final nIllegalArgumentException e)
                {
                    // A creation failure is only logged; ch stays null, so nothing is stored.
                    HSLogger.println(fLogLevel.WARN, "Encountered an issue whilst creating a channel.", e);
                }
                // Only a successfully created channel is stored; put then retires any old store
                // and builds a StoreGroup.
                if (ch != null)
                {
                    put(attrs.getUniqueId(), ch, multiPlatformDurableStoreAttributes);
                }
            }
        }
    }

    /**
     * Same flow as createAndPutChannel, but an existing store is kept only when it is a queue with
     * the same name and id.
     */
    public void createAndPutQueue(final nChannelAttributes attrs,
            final nChannelAttributes[] multiPlatformDurableStoreAttributes)
    {
        validateStoreEquality(multiPlatformDurableStoreAttributes);
        synchronized (myStoreList)
        {
            final nAbstractChannel store = get(attrs);
            if (store == null || !myHelper.isQueue(store)
                    || myHelper.getAttributes(store).getName().equals(attrs.getName()) == false
                    || myHelper.getAttributes(store).getUniqueId() != attrs.getUniqueId())
            {
                nQueue ch = null;
                try
                {
                    ch = myHelper.createQueue(attrs, mySession, myThreadManager, myQueueReaderManager, myConnectionManager);
                    if (ch != null && ch.getTraceLogger().isInfoEnabled())
                    {
                        ch.getTraceLogger().info("HS> Created queue successfully. "
                                + ClientEventTraceLoggerContext.addChAttributesInfo(ch.getQueueAttributes())
                                + (ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager)),
                                ClientEventTraceLoggerContext.getClassNameWithPackage(nStoreManagerImpl.class));
                    }
                }
                catch (final nIllegalArgumentException e)
                {
                    HSLogger.println(fLogLevel.WARN, "Encountered an issue whilst creating a queue.", e);
                }
                if (ch != null)
                {
                    put(attrs.getUniqueId(), ch, multiPlatformDurableStoreAttributes);
                }
            }
        }
    }

    /**
     * Treats the first non-null entry as the reference and compares each later non-null entry with
     * it; null entries are skipped, and an empty or all-null array passes. A single mismatch
     * throws UnsupportedOperationException.
     */
    private void validateStoreEquality(final nChannelAttributes[] multiPlatformDurableStoreAttributes)
    {
        nChannelAttributes attrsToCompare = null;
        for (final nChannelAttributes storeAttr : multiPlatformDurableStoreAttributes)
        {
            if (attrsToCompare == null)
            {
                attrsToCompare = storeAttr;
            }
            else
            {
                if (storeAttr != null)
                {
                    if (!CompareChannelAttributes.areChannelAttributesValid(attrsToCompare, storeAttr))
                    {
                        throw new UnsupportedOperationException(
                                "One of the stores does not contain a store equivalent to the others, cannot proceed");
                    }
                }
            }
        }
    }

    /**
     * Callers hold the myStoreList lock. The store displaced from the id, if any, goes through
     * completeStoreLifecycle, so replacing a store also reports it as deleted. The array length
     * must not exceed the number of connections, because index i is used to fetch connection i.
     */
    private void put(final long sID, final nAbstractChannel store, final nChannelAttributes[] multiPlatformDurableStoreAttributes)
    {
        nAbstractChannel storeOld = myStoreList.put(Long.valueOf(sID), store);
        completeStoreLifecycle(storeOld);
        final nAbstractChannel[] stores = new nAbstractChannel[multiPlatformDurableStoreAttributes.length];
        for (int i = 0; i < multiPlatformDurableStoreAttributes.length; i++)
        {
            final nChannelAttributes attr = multiPlatformDurableStoreAttributes[i];
            // A null attribute leaves a null slot for that connection in the group.
            if (attr != null)
            {
                final ClientConnectionManager connection = myClientConnectionManagers.get(i);
                // Each connection's own store manager resolves the attributes by unique id, or by
                // name when the id is -1.
                stores[i] = connection.getStoreManager().get(attr);
            }
        }
        final StoreGroup storeGroup = new StoreGroup(store, stores, myHelper, myClientConnectionManagers);
        connectionChannelLookup.put(Long.valueOf(sID), storeGroup);
    }

    /**
     * Handles a store destroyed on one inner connection: it records the event, detaches that
     * connection's iterators and may remove the store from this session.
     */
    private class StoreManagerStateListenerImpl
    implements StoreManagerStateListener
    {

        @Override
        public void storeDestroyed(final nAbstractChannel channel, final String connectionId)
        {
            final String storeName = channel.getStoreAttributes().getName();
            final OperationExceptionValidator validator = getExceptionValidator();
            // Recorded first so that validateInnerSessionChannelRemoval, called below, can take
            // this exception into account.
            validator.addInnerSessionException(38, storeName, connectionId);
            // only act if the store is still known to this session
            final nAbstractChannel channelReadin = findStore(channel.getStoreAttributes().getName());
            if (null != channelReadin)
            {
                long sID = channelReadin.getStoreAttributes().getUniqueId();
                // Iterators for the failing connection are detached before the store may be
                // removed, so the group is still in connectionChannelLookup when it is looked up.
                removeInnerIterator(sID, connectionId);
                validateInnerSessionChannelRemoval(myHelper.getAttributes(channel), connectionId);
            }
        }

        private void removeInnerIterator(long sID, String connectionId)
        {
            StoreGroup group = connectionChannelLookup.get(sID);
            if (null != group)
            {
                for (Map.Entry<?, SynchronousEventConsumerManager> entry : group.getIteratorManagers()
                        .entrySet())
                {
                    SynchronousEventConsumerManager iteratorManager = entry.getValue();
                    // Yields -1 when no connection has this session id, and that value is passed
                    // on to setChannelIterator unchanged.
                    int connectionIndex = getConnectionIndex(connectionId);
                    iteratorManager.setChannelIterator(null, connectionIndex);
                }
            }
        }

        /**
         * Returns the position of the first connection manager whose client-allocated session id
         * equals connectionId, or -1.
         */
        private int getConnectionIndex(String connectionId)
        {
            int connectionIndex = -1;
            for (ClientConnectionManager _connectionManager : myClientConnectionManagers)
            {
                if (_connectionManager.getClientAllocatedSessionID().equals(connectionId))
                {
                    connectionIndex = myClientConnectionManagers.indexOf(_connectionManager);
                    break;
                }
            }
            return connectionIndex;
        }

    }

    @Override
    public List<nAbstractChannel> getStores()
    {
        synchronized (myStoreList)
        {
            // Copies the values under the lock so callers can iterate the result without holding
            // it.
            return new ArrayList<>(myStoreList.values());
        }
    }

    public nStoreManagerHelper getStoreManagerHelper()
    {
        return myHelper;
    }

    public OperationExceptionValidator getExceptionValidator()
    {
        return myOperationValidator;
    }

    public nExceptionListenerManager getExceptionListener()
    {
        return myExceptionListenerManager;
    }
}
