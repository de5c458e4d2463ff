package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The channels and queues known on one connection, keyed by the unique id the server gave them.
 * The event handlers fill it from the server's replies (make, find, channel list) and empty it
 * when the server reports a store deleted.
 */
public class nStoreManagerImpl implements nStoreManager
{
    /**
     * Every read and write goes through synchronized (myStoreList).
     */
    private final Map<Long, nAbstractChannel> myStoreList = new HashMap<Long, nAbstractChannel>();
    private final nSession mySession;
    private final nThreadManager myThreadManager;
    private final ClientConnectionManagerImpl myConnectionManager;
    private final nQueueReaderManager myQueueReaderManager;
    private final nStoreManagerHelper myHelper;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final List<StoreManagerStateListener> myStateListeners = new CopyOnWriteArrayList<StoreManagerStateListener>();
    private boolean isMultiplexStores;
    /**
     * The store that the last published event was for, as events mostly arrive in runs for one
     * store. Cleared whenever subscriptions change.
     */
    private volatile nChannelImpl myLastUsed;
    private volatile long myLastUsedId = -1;

    public nStoreManagerImpl(nSession session, nThreadManager threadManager, ClientConnectionManagerImpl connectionManager,
            nQueueReaderManager queueReaderManager, nStoreManagerHelper helper, nExceptionListenerManager exceptionListenerManager)
    {
        mySession = session;
        myThreadManager = threadManager;
        myConnectionManager = connectionManager;
        myQueueReaderManager = queueReaderManager;
        myHelper = helper;
        myExceptionListenerManager = exceptionListenerManager;
    }

    @Override
    public nAbstractChannel get(long uniqueId)
    {
        synchronized (myStoreList)
        {
            return myStoreList.get(uniqueId);
        }
    }

    @Override
    public nAbstractChannel get(nChannelAttributes attributes)
    {
        if (attributes.getUniqueId() != -1)
        {
            return get(attributes.getUniqueId());
        }
        synchronized (myStoreList)
        {
            for (nAbstractChannel store : myStoreList.values())
            {
                if (myHelper.getAttributes(store).getName().equals(attributes.getName()))
                {
                    return store;
                }
            }
        }
        return null;
    }

    @Override
    public nChannel getChannel(nChannelAttributes attributes) throws nIllegalChannelMode
    {
        nAbstractChannel store = get(attributes);
        if (store == null)
        {
            return null;
        }
        if (myHelper.isQueue(store))
        {
            throw new nIllegalChannelMode("Store is a nQueue");
        }
        return (nChannel) store;
    }

    @Override
    public nQueue getQueue(nChannelAttributes attributes) throws nIllegalChannelMode
    {
        nAbstractChannel store = get(attributes);
        if (store == null)
        {
            return null;
        }
        if (!myHelper.isQueue(store))
        {
            throw new nIllegalChannelMode("Store is a nChannel");
        }
        return (nQueue) store;
    }

    /**
     * Keeps the known channel of these attributes, or makes and keeps a new one when none is known
     * or the known one differs in kind, name or id.
     */
    public nChannel createAndPutChannel(nChannelAttributes attributes) throws nIllegalArgumentException
    {
        return (nChannel) createAndPut(attributes, false);
    }

    /**
     * As createAndPutChannel, for a queue.
     */
    public void createAndPutQueue(nChannelAttributes attributes) throws nIllegalArgumentException
    {
        createAndPut(attributes, true);
    }

    /**
     * A store this replaces is retired as deleted.
     */
    private nAbstractChannel createAndPut(nChannelAttributes attributes, boolean isQueue) throws nIllegalArgumentException
    {
        synchronized (myStoreList)
        {
            nAbstractChannel old = myStoreList.get(attributes.getUniqueId());
            if (old != null && myHelper.isQueue(old) == isQueue
                    && myHelper.getAttributes(old).getName().equals(attributes.getName())
                    && myHelper.getAttributes(old).getUniqueId() == attributes.getUniqueId())
            {
                return old;
            }
            nAbstractChannel store = isQueue
                    ? myHelper.createQueue(attributes, mySession, myThreadManager, myQueueReaderManager, myConnectionManager)
                    : myHelper.createChannel(attributes, mySession, myThreadManager, myConnectionManager, isMultiplexStores);
            myStoreList.put(attributes.getUniqueId(), store);
            if (old != null)
            {
                storeDeleted(old);
            }
            clearLastUsedCache();
            return store;
        }
    }

    @Override
    public void remove(nChannelAttributes attributes)
    {
        List<nAbstractChannel> removed = new ArrayList<nAbstractChannel>();
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> it = myStoreList.values().iterator();
            while (it.hasNext())
            {
                nAbstractChannel store = it.next();
                if (myHelper.getAttributes(store).getName().equals(attributes.getName()))
                {
                    it.remove();
                    removed.add(store);
                }
            }
            clearLastUsedCache();
        }
        for (nAbstractChannel store : removed)
        {
            storeDeleted(store);
        }
    }

    /**
     * Marks the store's channel list deleted, tells the asynchronous exception listeners and the
     * state listeners, and, if the session asks for it, gives the subscriber a marker event with
     * id -2.
     */
    private void storeDeleted(nAbstractChannel store)
    {
        nChannelImpl channel = myHelper.getBaseChannel(store);
        channel.getChannelList().setDeleted();
        String name = myHelper.getAttributes(store).getName();
        Constants.logger.warn("Deleting store " + name + " as it has been removed from the server");
        myExceptionListenerManager.processException(new nStoreDeletedException("The store \"" + name
                + "\" has been deleted actions will need to be taken to recover from this serverside operation", store));
        for (StoreManagerStateListener listener : myStateListeners)
        {
            listener.storeDestroyed(store, myConnectionManager.getClientAllocatedSessionID());
        }
        if (myConnectionManager.getAttributes().isAdviseAsynchronousEventListenersOfStoreDelete())
        {
            nConsumeEvent evt = new nConsumeEvent("CHANNEL DELETED", fStringByteConverter.convert("The channel has been deleted"));
            evt.setEventID(-2);
            channel.getChannelList().push(evt);
        }
    }

    /**
     * @return the engine of the store with this id, or null
     */
    public nChannelImpl getBaseChannelListFromCache(long uniqueId)
    {
        return myHelper.getBaseChannel(get(uniqueId));
    }

    /**
     * Finds the engine of the store an incoming event is for, and remembers it for the next event.
     * 
     * @return the engine, or null if the store is not known
     */
    public nChannelImpl findAndUpdateListener(long uniqueId)
    {
        nChannelImpl channel = myLastUsed;
        if (channel != null && myLastUsedId == uniqueId)
        {
            return channel;
        }
        channel = getBaseChannelListFromCache(uniqueId);
        if (channel != null)
        {
            myLastUsed = channel;
            myLastUsedId = uniqueId;
        }
        return channel;
    }

    public void clearLastUsedCache()
    {
        myLastUsed = null;
        myLastUsedId = -1;
    }

    /**
     * A subscription reply may name another store than the request (a shared queue): the store of
     * the reply, else the store of the request.
     * 
     * @return the store, or null when neither is known
     */
    public nAbstractChannel getPrimaryOrSharedQueue(long requestId, long responseId)
    {
        nAbstractChannel store = get(responseId);
        return store != null ? store : get(requestId);
    }

    /**
     * Lets every known store's channel list know that the connection has been lost.
     */
    public void connectionDisconnected()
    {
        for (nAbstractChannel store : getStores())
        {
            myHelper.getBaseChannel(store).getChannelList().disconnected();
        }
    }

    /**
     * After a reconnect every known store takes up its subscription and connection listeners
     * again, and the queue readers drop what they had outstanding.
     */
    public void connectionReconnected()
    {
        clearLastUsedCache();
        for (nAbstractChannel store : getStores())
        {
            myHelper.getBaseChannel(store).getChannelList().reconnect();
        }
        myQueueReaderManager.reconnected();
    }

    @Override
    public void setMultiplexStoreFlag(boolean multiplex)
    {
        isMultiplexStores = multiplex;
    }

    @Override
    public boolean isMultiplexStores()
    {
        return isMultiplexStores;
    }

    @Override
    public nQueueReaderManager getReaderManager()
    {
        return myQueueReaderManager;
    }

    @Override
    public void registerStateListener(StoreManagerStateListener listener)
    {
        myStateListeners.add(listener);
    }

    @Override
    public List<nAbstractChannel> getStores()
    {
        synchronized (myStoreList)
        {
            return new ArrayList<nAbstractChannel>(myStoreList.values());
        }
    }

    @Override
    public nStoreManagerHelper getStoreManagerHelper()
    {
        return myHelper;
    }

    /**
     * Marks every store deleted and forgets them all.
     */
    @Override
    public void close()
    {
        synchronized (myStoreList)
        {
            for (nAbstractChannel store : myStoreList.values())
            {
                myHelper.getBaseChannel(store).getChannelList().setDeleted();
            }
            myStoreList.clear();
            clearLastUsedCache();
        }
    }
}
