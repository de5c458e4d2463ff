/*
 * Part of the stand-in for the realm server (see nRealmServer): the queue side of a store whose
 * channel mode is 101. Each event goes to one reader only, kept by the store's exclusive index
 * (fEventIndexManager): a reader takes an event from the index's available events, an
 * acknowledged event leaves the store, a rolled-back one becomes available again.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.StoreLoggerImpl;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The readers of one queue: synchronous readers (pop requests, each reader by its id), and the
 * asynchronous reader of a connection (a subscription). Pops that find nothing wait for an event
 * up to their timeout. All state is guarded by the store's lock, as its publish is.
 */
class nServerQueue
{
	private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "StandInRealm-QueueTimer");
		t.setDaemon(true);
		return t;
	});

	private final nServerStore myStore;
	private final fEventIndexManager myIndex;
	private final Map<String, Reader> myReaders = new LinkedHashMap<String, Reader>();
	private final List<Waiting> myWaiting = new ArrayList<Waiting>();

	/**
	 * @param indexName the file name the exclusive index of the queue keeps its event ids in
	 */
	nServerQueue(nServerStore store, String indexName) throws IOException
	{
		myStore = store;
		myIndex = store.getStore().createIndex(indexName, -1, null, new fStoreIndexStatus(), true,
				new StoreLoggerImpl(store.getName(), ClientEventTraceLoggerContext.getInstance()));
	}

	/**
	 * Answers a pop (33), details (34), peek (35) or commit / rollback (90) request of a session.
	 */
	static nEvent handle(nServerSession session, nRealmServer realm, nCachedChannelAttributes request)
	{
		nServerStore store = realm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return nServerSession.storeNotFound(request);
		}
		if (store.myQueue == null)
		{
			return new nExceptionEvent(nExceptionFactory.nIllegalChanMode, store.getName() + " is not a queue", request.getRequestId());
		}
		return store.myQueue.handle(session, request);
	}

	private nEvent handle(nServerSession session, nCachedChannelAttributes request)
	{
		switch (request.getId())
		{
			case nEventFactory.QUEUE_POP:
				return pop(session, (nPopQueue) request);
			case nEventFactory.QUEUE_DETAILS:
				return details((nGetDetails) request);
			case nEventFactory.QUEUE_PEEK:
				return peek((nPeekQueue) request);
			default:
				return transaction(session, (nQueueTransactionStatus) request);
		}
	}

	/**
	 * Pops events for the reader, or closes it. With nothing to pop, the pop waits for an event
	 * until its timeout (none when negative) and is answered then, empty if none came.
	 */
	private nEvent pop(nServerSession session, nPopQueue request)
	{
		String id = consumerId(session, request.getReaderUniqueID());
		if (request.getCommand() == nPopQueueCommand.CLOSE)
		{
			synchronized (myStore)
			{
				removeReader(id);
				dispatch();
			}
			return request;
		}
		fFilter filter;
		try
		{
			filter = nServerSession.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
		}
		synchronized (myStore)
		{
			Reader reader = myReaders.get(id);
			if (reader == null)
			{
				reader = addReader(new Reader(id, session, null, false, request.isAutoAck(), Integer.MAX_VALUE));
			}
			Waiting pop = new Waiting(reader, request, filter);
			if (fill(pop) || request.getTimeout() == 0)
			{
				return request;
			}
			myWaiting.add(pop);
			if (request.getTimeout() > 0)
			{
				pop.myTimer = sTimer.schedule(() -> expire(pop), request.getTimeout(), TimeUnit.MILLISECONDS);
			}
			return null;
		}
	}

	/**
	 * An asynchronous reader: the subscription's EID is its window, 0 meaning each event is
	 * acknowledged as it is sent.
	 */
	nEvent subscribe(nServerSession session, nUserSubscribe request, fFilter filter)
	{
		String id = consumerId(session, nQueueTransactionStatus.ASYNC_READER_UNIQUE_ID);
		boolean autoAck = request.getEID() == 0 && !request.isInfiniteWindow();
		int window = autoAck || request.isInfiniteWindow() ? Integer.MAX_VALUE : (int) request.getEID();
		synchronized (myStore)
		{
			if (myReaders.containsKey(id))
			{
				return new nExceptionEvent(nExceptionFactory.nUserAlreadySubscribed,
						"Already subscribed to " + myStore.getName(), request.getRequestId());
			}
			addReader(new Reader(id, session, filter, true, autoAck, window));
			session.send(request);
			dispatch();
		}
		return null;
	}

	/**
	 * Ends the asynchronous reader of the session.
	 */
	nEvent unsubscribe(nServerSession session, nCachedChannelAttributes request)
	{
		synchronized (myStore)
		{
			if (!removeReader(consumerId(session, nQueueTransactionStatus.ASYNC_READER_UNIQUE_ID)))
			{
				return new nExceptionEvent(nExceptionFactory.nUserNotSubscribed,
						"Not subscribed to " + myStore.getName(), request.getRequestId());
			}
			dispatch();
		}
		return request;
	}

	/**
	 * Ends every reader of the connection (it has gone); their unacknowledged events go back to the
	 * queue.
	 *
	 * @return whether the connection had a reader
	 */
	boolean removeConnection(String connectionId)
	{
		boolean found = false;
		synchronized (myStore)
		{
			for (Reader reader : new ArrayList<Reader>(myReaders.values()))
			{
				if (reader.mySession.getConnection().getID().equals(connectionId))
				{
					found |= removeReader(reader.myId);
				}
			}
			dispatch();
		}
		return found;
	}

	/**
	 * Drops the waiting pops of the session on every queue, unanswered: the client has cancelled
	 * them (nCancelRequests).
	 */
	static void cancelWaiting(nRealmServer realm, nServerSession session)
	{
		for (nServerStore store : realm.getStores())
		{
			if (store.myQueue != null)
			{
				synchronized (store)
				{
					store.myQueue.myWaiting.removeIf(pop -> pop.myReader.mySession == session && cancel(pop));
				}
			}
		}
	}

	private static boolean cancel(Waiting pop)
	{
		if (pop.myTimer != null)
		{
			pop.myTimer.cancel(false);
		}
		return true;
	}

	/**
	 * Commits (acknowledges) or rolls back the given events of the reader, or without a list its
	 * events up to and including the one given.
	 */
	private nEvent transaction(nServerSession session, nQueueTransactionStatus request)
	{
		String id = consumerId(session, request.getReaderUniqueID());
		synchronized (myStore)
		{
			if (!myReaders.containsKey(id))
			{
				return new nExceptionEvent(nExceptionFactory.nIllegalState, "No reader " + request.getReaderUniqueID()
						+ " on " + myStore.getName(), request.getRequestId());
			}
			long[] eids = request.getEIDSequence() != null ? request.getEIDSequence()
					: myIndex.getPendingEidSequence(id, request.getEid(), true);
			if (request.isCommitted())
			{
				acknowledge(id, eids);
			}
			else
			{
				myIndex.rollbackEvents(id, eids);
			}
			dispatch();
		}
		return request;
	}

	/**
	 * The window of matching events that no reader holds, from the context's index on; a window
	 * size of 0 or less means all of them.
	 */
	private nEvent peek(nPeekQueue request)
	{
		fFilter filter;
		try
		{
			filter = nServerSession.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
		}
		int size = request.getWindowSize() > 0 ? request.getWindowSize() : Integer.MAX_VALUE;
		List<nPublished> window = new ArrayList<nPublished>();
		int skipped = 0;
		boolean more = false;
		synchronized (myStore)
		{
			for (long eid = myIndex.getNextAfter(-1); eid >= 0 && !more; eid = myIndex.getNextAfter(eid))
			{
				nPublished event = (nPublished) myStore.getEvent(eid);
				if (event == null || (filter != null && !filter.isMatch(event)))
				{
					continue;
				}
				if (skipped < request.getIndex())
				{
					skipped++;
				}
				else if (window.size() < size)
				{
					window.add(event);
				}
				else
				{
					more = true;
				}
			}
		}
		request.setWindow(window.isEmpty() ? null : window.toArray(new nPublished[0]));
		request.setIndex(request.getIndex() + window.size());
		request.setHasMore(more);
		return request;
	}

	private nEvent details(nGetDetails request)
	{
		synchronized (myStore)
		{
			request.setNoOfReaders(myReaders.size());
			request.setNoOfEvents((int) myStore.getNumberOfEvents());
			request.setTotalMemorySize(myStore.getStore().usedSpace());
			if (myStore.getNumberOfEvents() > 0)
			{
				try
				{
					// The store keeps timer ticks; the client is told timestamps.
					request.setFirstEventTime(fTimer.convertTickToMillis(myStore.getStore().getEventTimeStored(myStore.getFirstEID())));
					request.setLastEventTime(fTimer.convertTickToMillis(myStore.getStore().getEventTimeStored(myStore.getLastEID())));
				}
				catch (Exception e)
				{
					// the times stay 0
				}
			}
		}
		return request;
	}

	/**
	 * Hands the events that have become available to the waiting pops, oldest first, then to the
	 * asynchronous readers in turn, one event each round, as far as their windows allow.
	 */
	void dispatch()
	{
		synchronized (myStore)
		{
			for (Iterator<Waiting> i = myWaiting.iterator(); i.hasNext();)
			{
				Waiting pop = i.next();
				if (fill(pop))
				{
					i.remove();
					if (pop.myTimer != null)
					{
						pop.myTimer.cancel(false);
					}
					pop.myReader.mySession.send(pop.myRequest);
				}
			}
			boolean sent = true;
			while (sent)
			{
				sent = false;
				for (Reader reader : myReaders.values())
				{
					if (reader.isAsync)
					{
						for (nPublished event : take(reader, reader.myFilter, 1))
						{
							reader.mySession.send(event);
							sent = true;
						}
					}
				}
			}
		}
	}

	private void expire(Waiting pop)
	{
		synchronized (myStore)
		{
			if (!myWaiting.remove(pop))
			{
				return;
			}
		}
		pop.myReader.mySession.send(pop.myRequest);
	}

	/**
	 * Puts the events a pop can take into its reply.
	 *
	 * @return whether there were any
	 */
	private boolean fill(Waiting pop)
	{
		List<nPublished> events = take(pop.myReader, pop.myFilter, Math.max(1, pop.myRequest.getPrefetchSize()));
		pop.myRequest.setEvents(events.isEmpty() ? null : events.toArray(new nPublished[0]));
		return !events.isEmpty();
	}

	/**
	 * Allocates up to max available events that match the filter to the reader, in event id
	 * order; an auto-acknowledging reader's events leave the queue at once.
	 */
	private List<nPublished> take(Reader reader, fFilter filter, int max)
	{
		List<nPublished> result = new ArrayList<nPublished>();
		for (long eid = myIndex.getNextAfter(-1); eid >= 0 && result.size() < max && !myIndex.atMaxPending(reader.myId);
				eid = myIndex.getNextAfter(eid))
		{
			nPublished event = (nPublished) myStore.getEvent(eid);
			if (event != null && (filter == null || filter.isMatch(event)) && myIndex.allocateEvent(reader.myId, eid, true) >= 0)
			{
				result.add(event);
			}
		}
		if (reader.isAutoAck)
		{
			long[] eids = new long[result.size()];
			for (int i = 0; i < eids.length; i++)
			{
				eids[i] = result.get(i).getEID();
			}
			acknowledge(reader.myId, eids);
		}
		return result;
	}

	private void acknowledge(String id, long[] eids)
	{
		myIndex.acknowledgeEvents(id, eids);
		for (long eid : eids)
		{
			myStore.removeEvent(eid);
		}
	}

	private Reader addReader(Reader reader)
	{
		myIndex.register(reader.myId, reader.isAsync, reader.myWindow, reader.isAutoAck);
		myReaders.put(reader.myId, reader);
		return reader;
	}

	/**
	 * Drops the reader and its waiting pops; its unacknowledged events are rolled back.
	 */
	private boolean removeReader(String id)
	{
		Reader reader = myReaders.remove(id);
		if (reader == null)
		{
			return false;
		}
		myIndex.clearConsumer(id, true);
		myWaiting.removeIf(pop -> pop.myReader == reader && cancel(pop));
		return true;
	}

	private static String consumerId(nServerSession session, long readerId)
	{
		return session.getConnection().getID() + "/" + readerId;
	}

	private static final class Reader
	{
		final String myId;
		final nServerSession mySession;
		final fFilter myFilter;
		final boolean isAsync;
		final boolean isAutoAck;
		final int myWindow;

		Reader(String id, nServerSession session, fFilter filter, boolean async, boolean autoAck, int window)
		{
			myId = id;
			mySession = session;
			myFilter = filter;
			isAsync = async;
			isAutoAck = autoAck;
			myWindow = window;
		}
	}

	private static final class Waiting
	{
		final Reader myReader;
		final nPopQueue myRequest;
		final fFilter myFilter;
		ScheduledFuture<?> myTimer;

		Waiting(Reader reader, nPopQueue request, fFilter filter)
		{
			myReader = reader;
			myRequest = request;
			myFilter = filter;
		}
	}
}
