package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;

import java.util.List;

/**
 * The channels and queues a session knows, keyed by their unique id.
 */
public interface nStoreManager {

    /**
     * Looks up by unique id only; the name is not consulted.
     */
    nAbstractChannel get(long uniqueId);

    /**
     * Looks up by unique id, or by name when the id is not set (-1).
     */
    nAbstractChannel get(nChannelAttributes attributes);

    /**
     * @return the channel, or null if none is known
     * @throws nIllegalChannelMode if the store is a queue
     */
    nChannel getChannel(nChannelAttributes attributes) throws nIllegalChannelMode;

    /**
     * @return the queue, or null if none is known
     * @throws nIllegalChannelMode if the store is a channel
     */
    nQueue getQueue(nChannelAttributes attributes) throws nIllegalChannelMode;

    /**
     * Forgets the stores of this name, which have been deleted on the server.
     */
    void remove(nChannelAttributes attributes);

    /**
     * Sets the multiplex flag; isMultiplexStores reports the value last set here.
     */
    void setMultiplexStoreFlag(boolean multiplex);

    boolean isMultiplexStores();

    nQueueReaderManager getReaderManager();

    void registerStateListener(StoreManagerStateListener listener);

    /**
     * Every channel and queue this manager currently knows.
     */
    List<nAbstractChannel> getStores();

    nStoreManagerHelper getStoreManagerHelper();

    /**
     * Ends the manager's use; stores are not looked up after this.
     */
    void close();
}
