/*
 * Keeps the channel iterators registered on this connection so that reconnect can pass each one to
 * the helper to be reconnected. put, remove and reconnect lock on the list. hasMessagesWaiting
 * always reports false, and receiveCacheReturnOutstandingRequests returns 0 without touching the
 * cache.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannelIterator;

import java.util.ArrayList;
import java.util.List;

public class nChannelIteratorManagerImpl implements nChannelIteratorManager {

	private final List<nChannelIterator> myChannelIterators;
	private final nChannelIteratorHelper myIteratorHelper;
	
	
	protected nChannelIteratorManagerImpl(nChannelIteratorHelper aHelper) {
		this.myChannelIterators = new ArrayList<nChannelIterator>();
		this.myIteratorHelper = aHelper;
	}

	@Override
	public void close() {
		myChannelIterators.clear();
	}

	@Override
	public void put(nChannelIterator aIterator) {
		synchronized (myChannelIterators) {
			myChannelIterators.add(aIterator);
		}
	}
	
	@Override
	public void remove(nChannelIterator aIterator) {
		synchronized (myChannelIterators) {
			myChannelIterators.remove(aIterator);
		}
	}

	@Override
	public boolean hasMessagesWaiting(long aResourceId, long aRequestIdentifier) {
		return false;
	}

	@Override
	public int receiveCacheReturnOutstandingRequests(long aSyncId, long aResourceId, List<nPublished> aCache) {
		return 0;
	}

	/**
	 * Holds the list lock for the whole pass, so put and remove called from other threads wait
	 * until every registered iterator has been handed to the helper.
	 */
	void reconnect() {
		synchronized (myChannelIterators) {
			for (nChannelIterator iterator : myChannelIterators) {
				myIteratorHelper.reconnect(iterator);
			}
		}
	}

}
