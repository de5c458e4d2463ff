/*
 * Resolves a store id to its StoreGroup and an iterator id to that group's
 * SynchronousEventConsumerManager, then passes readiness and cached-reply queries to that manager.
 * All other iterator management comes from the single-connection superclass.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.List;

/**
 *class for managing the wrappers
 *
 */
class nChannelIteratorManagerImpl extends com.zalvavio.nirvana.base.clientimpl.singleconnection.nChannelIteratorManagerImpl implements nChannelIteratorManager
{
    /**
     * The store manager
     */
    private final nStoreManagerImpl storeManager;
    /**
     * Constructor
     * @param channelIteratorHelper The channel iterator helper
     * @param storeManagerImpl The store manager 
     */
    nChannelIteratorManagerImpl(nChannelIteratorHelper channelIteratorHelper, nStoreManagerImpl storeManagerImpl)
    {
        super(channelIteratorHelper);
        storeManager = storeManagerImpl;
    }
    @Override
    public boolean hasMessagesWaiting(long storeId, long iteratorId)
    {
        // An unknown store or iterator id gives false here and 0 below, the same answer as having
        // nothing pending.
        StoreGroup ss = storeManager.getStoreList(storeId);
        if (ss == null) return false;
        SynchronousEventConsumerManager manager = ss.getIteratorEventConsumerManager(iteratorId);
        if(manager != null)
        {
            return manager.hasEventReady();
        }
        return false;
    }
    @Override
    public int receiveCacheReturnOutstandingRequests(long storeId, long iteratorId, List<nPublished> objEvents)
    {
        StoreGroup ss = storeManager.getStoreList(storeId);
        if (ss == null) return 0;
        SynchronousEventConsumerManager manager = ss.getIteratorEventConsumerManager(iteratorId);
        if(manager != null)
        {
            // Passing objEvents straight through means cached replies are consumed only when the
            // caller supplies a list.
            return manager.receiveCacheReturnOutstandingRequests(objEvents);
        }
        return 0;
    }

}
