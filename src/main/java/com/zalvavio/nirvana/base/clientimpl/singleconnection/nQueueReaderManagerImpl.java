/*
 * Tracks queue readers grouped by a long id in a map of lists. Every access holds the map's
 * monitor. Status replies and reconnect notices are fanned out to each matching reader through the
 * helper. The disconnect rollback, waiting-events and cache-return methods do no work and return
 * fixed values.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class nQueueReaderManagerImpl implements nQueueReaderManager {
	/**
	 * No key maps to an empty list, because remove drops the key when its last reader goes. That
	 * is why hasStoreReaders can test key presence. put does not check for duplicates, so the same
	 * reader can appear twice.
	 */
	protected final Map<Long, List<nQueueReader>> myQueueReaders;
	protected final nQueueReaderManagerHelper myQueueHelper;

	public nQueueReaderManagerImpl(nQueueReaderManagerHelper mgrHelper) {
		myQueueHelper = mgrHelper;
		myQueueReaders = new HashMap<Long, List<nQueueReader>>();
	}

	@Override
	public void put(long cid, nQueueReader q) {
		synchronized (myQueueReaders) {
			List<nQueueReader> readers = myQueueReaders.get(cid);
			if (readers == null) {
				readers = new ArrayList<nQueueReader>();
				myQueueReaders.put(cid, readers);
			}
			readers.add(q);
		}
	}

	@Override
	public void remove(long cid, nQueueReader q) {
		synchronized (myQueueReaders) {
			List<nQueueReader> readers = myQueueReaders.get(cid);
			if (readers != null) {
				Iterator<nQueueReader> i = readers.iterator();
				while (i.hasNext())
				{
					nQueueReader r = i.next();
					// Matches by identity and removes only the first occurrence, leaving any
					// duplicate entry in place.
					if (r == q)
					{
						i.remove();
						break;
					}
				}
				if (readers.isEmpty())
					myQueueReaders.remove(cid);
			}
		}
	}

	@Override
	public void handleStatusReply(nQueueTransactionStatus status) {
		synchronized (myQueueReaders) {
			// Readers are looked up by the status's channel attributes id. With no readers for
			// that id, the reply is ignored.
			List<nQueueReader> readers = myQueueReaders.get(status.getChannelAttributesId());
			if (readers != null) {
				for (nQueueReader r : readers) {
					// The helper runs while the map lock is held, so it must not call back into
					// this manager from another thread and wait.
					myQueueHelper.handleStatus(r, status);
				}
			}
		}
	}

	@Override
	public void reconnected() {
		synchronized (myQueueReaders) {
			for (List<nQueueReader> readers : myQueueReaders.values()) {
				for (nQueueReader r : readers) {
					// Every registered reader under every id is told of the reconnect, in map
					// iteration order.
					myQueueHelper.reconnected(r);
				}
			}
		}
	}

	@Override
	public void rollbackOnDisconnect(List<Long> tidsToRollbackOnDisconnect,
			long cid) {
	}

	@Override
	public boolean hasStoreReaders(long cid) {
		synchronized (myQueueReaders) {
			return myQueueReaders.containsKey(cid);
		}
	}

	/**
	 * Always reports false regardless of the arguments.
	 */
	@Override
	public boolean hasEventsWaiting(long cid, long lastEventIndex) {
		return false;
	}

	/**
	 * Always returns 0 and leaves the list untouched.
	 */
	@Override
	public int receiveCacheReturnOutstandingRequests(long xid, long cid, List<nPublished> eventList) {
		return 0;
	}
}
