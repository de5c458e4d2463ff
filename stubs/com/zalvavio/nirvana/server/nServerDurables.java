/*
 * Part of the stand-in for the realm server (see nRealmServer): the durables (named subscribers)
 * of one channel (nManageNamedSub 85, nAckEvent 86, and nUserSubscribe 12 / nRemoveSub 17 with a
 * durable id).
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.StoreLoggerImpl;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each durable keeps its events in an exclusive index of the channel's store (the foundation's
 * index manager): the index holds the events not yet delivered, and each subscribed connection is
 * a consumer of the index holding the events it has not yet acknowledged. An exclusive durable has
 * at most one consumer; a shared durable hands each event to the next consumer with room in its
 * window, a serial durable fills one consumer's window before the next. When a consumer goes, its
 * unacknowledged events are rolled back and are delivered again.
 */
class nServerDurables
{
	private static final AtomicLong sIds = new AtomicLong(System.currentTimeMillis() << 8);

	private final nServerStore myStore;
	private final Map<String, Durable> myDurables = new LinkedHashMap<String, Durable>();

	nServerDurables(nServerStore store)
	{
		myStore = store;
	}

	/**
	 * Answers an nManageNamedSub (85) or nAckEvent (86) on the channel it names.
	 */
	static nEvent handle(nRealmServer realm, nServerSession session, nCachedChannelAttributes request)
	{
		nServerStore store = realm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return nServerSession.storeNotFound(request);
		}
		if (request instanceof nAckEvent)
		{
			return store.myDurables.ack(session, (nAckEvent) request);
		}
		return store.myDurables.manage(session, (nManageNamedSub) request, realm.getDataDir());
	}

	/**
	 * Add (0), add or fail (4), get (2), delete (1) and unbind (3); the reply carries the durables
	 * concerned as named objects.
	 */
	private nEvent manage(nServerSession session, nManageNamedSub request, File dataDir)
	{
		Durable durable;
		switch (request.getCommand())
		{
			case nManageNamedSub.sAdd:
			case nManageNamedSub.sAddOrFail:
				if (request.getCommand() == nManageNamedSub.sAddOrFail && find(request.getName(), -1) != null)
				{
					return error(nExceptionFactory.nNamedBound, "Durable " + request.getName() + " already exists on "
							+ myStore.getName(), request);
				}
				try
				{
					durable = add(request, dataDir);
				}
				catch (IOException e)
				{
					return error(nExceptionFactory.nIllegalArgument, e.getMessage(), request);
				}
				catch (Throwable e)
				{
					return error(nExceptionFactory.nSelectorParser, e.getMessage(), request);
				}
				request.setList(new nBaseNamedObject[]{durable.describe()});
				return request;
			case nManageNamedSub.sGet:
				// a get without a name (it comes as an empty one) lists all
				List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
				for (Durable each : durables())
				{
					if (request.getName() == null || request.getName().isEmpty() || request.getName().equals(each.myName))
					{
						list.add(each.describe());
					}
				}
				request.setList(list.toArray(new nBaseNamedObject[0]));
				return request;
			case nManageNamedSub.sDel:
			case nManageNamedSub.sUnbind:
				durable = find(request.getName(), request.getNameId());
				if (durable == null)
				{
					return error(nExceptionFactory.nNameDoesNotExist, "Durable " + request.getName() + " does not exist on "
							+ myStore.getName(), request);
				}
				if (request.getCommand() == nManageNamedSub.sUnbind)
				{
					durable.removeConsumer(session);
					return request;
				}
				synchronized (this)
				{
					myDurables.remove(durable.myName);
				}
				durable.destroy();
				return request;
			default:
				return error(nExceptionFactory.nUnexpected, "The stand-in realm does not answer durable command "
						+ request.getCommand(), request);
		}
	}

	/**
	 * The durable of the request's name, made if there is none. The store is locked first, as a
	 * publish locks it before the durables.
	 */
	private Durable add(nManageNamedSub request, File dataDir) throws Exception
	{
		synchronized (myStore)
		{
			synchronized (this)
			{
				Durable durable = myDurables.get(request.getName());
				if (durable == null)
				{
					durable = new Durable(request, nServerSession.parse(request.getSelector()), dataDir);
					myDurables.put(durable.myName, durable);
				}
				return durable;
			}
		}
	}

	/**
	 * A subscription through a durable: the request's EID is the consumer's window (none if not
	 * positive). The reply goes first, then the durable's events.
	 */
	nEvent subscribe(nServerSession session, nUserSubscribe request)
	{
		Durable durable = find(null, request.getNameId());
		if (durable == null)
		{
			return error(nExceptionFactory.nNameDoesNotExist, "No durable " + request.getNameId() + " on " + myStore.getName(),
					request);
		}
		synchronized (durable)
		{
			String consumer = session.getConnection().getID();
			if (!durable.isShared && !durable.isSerial && !durable.myConsumers.isEmpty()
					&& !durable.myConsumers.containsKey(consumer))
			{
				return error(nExceptionFactory.nNamedBound, "Durable " + durable.myName + " is in use", request);
			}
			long window = request.getEID();
			durable.myIndex.register(consumer, true, window > 0 && window < Integer.MAX_VALUE ? (int) window
					: Integer.MAX_VALUE, false);
			durable.myConsumers.put(consumer, session);
			session.send(request);
			durable.deliver();
		}
		return null;
	}

	nEvent unsubscribe(nServerSession session, nRemoveSub request)
	{
		Durable durable = find(null, request.getNameId());
		if (durable == null || !durable.removeConsumer(session))
		{
			return error(nExceptionFactory.nUserNotSubscribed, "Not subscribed to durable " + request.getNameId(), request);
		}
		return request;
	}

	/**
	 * The consumer's acknowledgement (commit) or rollback of its events; a single EID of
	 * Long.MIN_VALUE rolls back all of them. Only a synchronous one is answered.
	 */
	private nEvent ack(nServerSession session, nAckEvent request)
	{
		Durable durable = find(null, request.getNameId());
		if (durable == null)
		{
			return request.isSynchronous() ? error(nExceptionFactory.nNameDoesNotExist, "No durable "
					+ request.getNameId() + " on " + myStore.getName(), request) : null;
		}
		long[] eids = request.getEIDs() != null ? request.getEIDs() : new long[]{request.getEID()};
		String consumer = session.getConnection().getID();
		synchronized (durable)
		{
			fEventIndexManager index = durable.myIndex;
			if (!durable.myConsumers.containsKey(consumer))
			{
				// a durable the client got on another session acknowledges for the consumer that
				// holds the events
				String holder = index.getConsumerIdByEID(eids[eids.length - 1],
						new ArrayList<String>(durable.myConsumers.keySet()));
				consumer = holder == null ? consumer : holder;
			}
			if (request.isCommit())
			{
				int acked = request.isAckIndividual() ? index.acknowledgeEvents(consumer, eids)
						: index.acknowledgeUpToEvent(consumer, request.getEID());
				if (acked > 0)
				{
					for (long eid : eids)
					{
						durable.myLastAck = Math.max(durable.myLastAck, eid);
					}
				}
			}
			else if (eids.length == 1 && eids[0] == Long.MIN_VALUE)
			{
				index.rollback(consumer);
			}
			else if (request.isAckIndividual())
			{
				index.rollbackEvents(consumer, eids);
			}
			else
			{
				index.rollbackEventsStartingFrom(consumer, eids[0]);
			}
			durable.deliver();
		}
		return request.isSynchronous() ? request : null;
	}

	/** Hands newly stored events to the consumers of every durable. */
	void deliver()
	{
		for (Durable durable : durables())
		{
			synchronized (durable)
			{
				durable.deliver();
			}
		}
	}

	/** A session that has gone: its unacknowledged events are rolled back. */
	void removeConsumer(nServerSession session)
	{
		for (Durable durable : durables())
		{
			durable.removeConsumer(session);
		}
	}

	private synchronized List<Durable> durables()
	{
		return new ArrayList<Durable>(myDurables.values());
	}

	private synchronized Durable find(String name, long id)
	{
		for (Durable durable : myDurables.values())
		{
			if (durable.myId == id || durable.myName.equals(name))
			{
				return durable;
			}
		}
		return null;
	}

	private static nEvent error(int code, String message, nCachedChannelAttributes request)
	{
		return new nExceptionEvent(code, message, request.getRequestId());
	}

	private final class Durable
	{
		final String myName;
		final long myId = sIds.incrementAndGet();
		final boolean isShared;
		final boolean isSerial;
		final String mySelector;
		final fEventIndexManager myIndex;
		/** The consumers by connection id, in the order they subscribed. */
		final Map<String, nServerSession> myConsumers = new LinkedHashMap<String, nServerSession>();
		long myLastAck;
		private int myNext;

		/**
		 * A start EID of -2 (the end of the store) delivers the events published from now on; one
		 * of 0 or more, the events from that one on; otherwise all events of the store.
		 */
		Durable(nManageNamedSub request, fFilter filter, File dataDir) throws IOException
		{
			myName = request.getName();
			isShared = request.isShared();
			isSerial = request.isSerial();
			mySelector = request.getSelector();
			String file = new File(dataDir, myStore.getName().replace('/', '_') + "-durable-" + myId).getPath();
			synchronized (myStore)
			{
				long start = request.getEID();
				myLastAck = start == -2 ? myStore.getLastEID() : start >= 0 ? start - 1 : -1;
				myIndex = myStore.getStore().createIndex(file, myLastAck, filter, new fStoreIndexStatus(), true,
						new StoreLoggerImpl(myName, ClientEventTraceLoggerContext.getInstance()));
			}
		}

		nBaseNamedObject describe()
		{
			synchronized (this)
			{
				return new nBaseNamedObject(myName, myLastAck, myId, myIndex.getEventDepth() + myIndex.getUnAcknowledgeDepth(),
						true, false, false, isShared, false, -1, mySelector, isSerial);
			}
		}

		/**
		 * Allocates the next undelivered event to a consumer with room in its window and sends it,
		 * until there is no event or no room left.
		 */
		void deliver()
		{
			for (long eid = myIndex.getNextAvailable(); eid >= 0 && !myConsumers.isEmpty(); eid = myIndex.getNextAvailable())
			{
				String consumer = nextConsumer();
				if (consumer == null)
				{
					return;
				}
				nEvent event = myStore.getEvent(eid);
				if (event == null)
				{
					myIndex.remove(eid);
				}
				else if (myIndex.allocateEvent(consumer, eid, true) >= 0)
				{
					myConsumers.get(consumer).send(event);
				}
				else
				{
					return;
				}
			}
		}

		/** Round robin for a shared durable; the first with room for the others. */
		private String nextConsumer()
		{
			List<String> consumers = new ArrayList<String>(myConsumers.keySet());
			for (int i = 0; i < consumers.size(); i++)
			{
				String consumer = consumers.get(isShared ? (myNext + i) % consumers.size() : i);
				if (!myIndex.atMaxPending(consumer))
				{
					myNext = consumers.indexOf(consumer) + 1;
					return consumer;
				}
			}
			return null;
		}

		synchronized boolean removeConsumer(nServerSession session)
		{
			String consumer = session.getConnection().getID();
			if (myConsumers.remove(consumer) == null)
			{
				return false;
			}
			myIndex.clearConsumer(consumer, true);
			deliver();
			return true;
		}

		synchronized void destroy()
		{
			myConsumers.clear();
			myIndex.destroy();
		}
	}
}
