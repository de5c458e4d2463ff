/*
 * Extends the single-connection queue reader manager. Rollback still walks the inherited reader
 * map, while readiness checks and cache returns look up the channel's StoreGroup through the store
 * manager and then the store's synchronous consumer.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nQueueReader;

import java.util.List;

public class nQueueReaderManagerImpl extends com.zalvavio.nirvana.base.clientimpl.singleconnection.nQueueReaderManagerImpl {
	private final nStoreManagerImpl storeManager;

	nQueueReaderManagerImpl(nQueueReaderManagerHelper helper, nStoreManagerImpl managerImpl) {
		super(helper);
		this.storeManager = managerImpl;
	}
	
	@Override
	public void rollbackOnDisconnect(List<Long> transactionIDs, long storeID) {
		List<nQueueReader> queueReaders;
		// Holds the reader map lock for the whole loop, so other code locking myQueueReaders
		// cannot change the list while its readers are notified.
		synchronized (myQueueReaders) {
			queueReaders = myQueueReaders.get(storeID);
			// Has this channel ever had a queue open?
			if (queueReaders != null) {
				if (queueReaders.size() > 0) {
					for (nQueueReader queueReader : queueReaders) {
						myQueueHelper.disconnected(queueReader, transactionIDs);
					}
				}
			}
		}
	}
	
	@Override
	public boolean hasEventsWaiting(long channelId, long storeID) {
        // channelId selects the StoreGroup and storeID selects the consumer inside it; if either
        // is missing, the result is false.
        StoreGroup channel = storeManager.getStoreList(channelId);
        if (channel != null){
        	SynchronousEventConsumerManager consumer = channel.getReaderEventConsumerManager(storeID);
	        if (consumer != null) 
	        {
	        	return consumer.hasEventReady();        			
	        }
        }
        return false;
	}
	
	@Override
	public int receiveCacheReturnOutstandingRequests(long channelId, long storeID, List<nPublished> removedEvents) 
	{
        StoreGroup channel = storeManager.getStoreList(channelId);
        if (channel != null){
        	SynchronousEventConsumerManager consumer = channel.getReaderEventConsumerManager(storeID);
	        if (consumer != null) 
	        {
	        	// Returns the consumer's count and lets it fill removedEvents. When no group or
	        	// consumer exists, it returns 0 and leaves removedEvents as passed in.
	        	return consumer.receiveCacheReturnOutstandingRequests(removedEvents);       			
	        }
        }
        return 0;
		
	}
	
}
