/*
 * Part of the stand-in for the realm server (see nRealmServer): the transactions of the realm's
 * clients. A transaction collects the events published in it and publishes them on its channel or
 * queue, in one go, when it is committed; an abort drops them.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.events.nTransactionalEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transactions by id. Clients number their transactions from their session id up, so an id is
 * unique in the realm. A transaction's outcome is kept, for clients that ask for it later.
 */
class nServerTransactions
{
	private final nRealmServer myRealm;
	private final Map<Long, Transaction> myTransactions = new HashMap<Long, Transaction>();

	nServerTransactions(nRealmServer realm)
	{
		myRealm = realm;
	}

	/**
	 * Answers a transaction request: publish (13, no reply), commit (14), abort (15), status (19),
	 * publish and commit (20). One at a time, so that a commit publishes its events together.
	 */
	synchronized nEvent handle(nEvent request)
	{
		switch (request.getId())
		{
			case nEventFactory.USER_TX_PUBLISH_REQUEST:
				nTXPublishRequest publish = (nTXPublishRequest) request;
				get(publish).add(publish.getEvents());
				return null;
			case nEventFactory.USER_TX_PUBLISH_COMMIT:
				nTXPublishCommit publishCommit = (nTXPublishCommit) request;
				Transaction tx = get(publishCommit);
				tx.add(publishCommit.getEvents());
				return commit(tx, new nTXCommit(publishCommit.getChannelAttributesId(), publishCommit.getTXId(),
						publishCommit.getRequestId(), publishCommit.getTTL(), publishCommit.getPublishTime()));
			case nEventFactory.USER_TX_COMMIT:
				nTXCommit commit = (nTXCommit) request;
				Transaction committed = myTransactions.get(commit.getTXId());
				return committed == null ? noSuchTransaction(commit.getTXId(), commit.getRequestId()) : commit(committed, commit);
			case nEventFactory.USER_TX_ABORT:
				nTXAbort abort = (nTXAbort) request;
				Transaction aborted = myTransactions.get(abort.getTXId());
				if (aborted == null || aborted.myState != nTXIsCommitted.UNKNOWN)
				{
					return noSuchTransaction(abort.getTXId(), abort.getRequestId());
				}
				aborted.myState = nTXIsCommitted.ABORTED;
				aborted.myEvents = null;
				return abort;
			default:
				nTXIsCommitted status = (nTXIsCommitted) request;
				Transaction known = myTransactions.get(status.getTXId());
				if (known == null)
				{
					// a key of 0 tells the client the id is not known
					status.setKey(0);
				}
				else
				{
					status.setState(known.myState);
				}
				return status;
		}
	}

	private Transaction get(nTransactionalEvent event)
	{
		return myTransactions.computeIfAbsent(event.getTXId(), id -> new Transaction(event.getChannelAttributesId()));
	}

	/**
	 * Publishes the transaction's events on its store and answers with their first and last event
	 * ids.
	 */
	private nEvent commit(Transaction tx, nTXCommit reply)
	{
		if (tx.myState != nTXIsCommitted.UNKNOWN)
		{
			return noSuchTransaction(reply.getTXId(), reply.getRequestId());
		}
		nServerStore store = myRealm.find(tx.myChannelId);
		if (store == null)
		{
			return new nChannelNotFoundExceptionEvent(tx.myChannelId, "Channel or queue not found", reply.getRequestId());
		}
		long start = -1;
		long end = -1;
		synchronized (store)
		{
			for (nPublished event : tx.myEvents)
			{
				store.publish(event);
				end = event.getEID();
				start = start < 0 ? end : start;
			}
		}
		tx.myState = nTXIsCommitted.COMMITTED;
		tx.myEvents = null;
		reply.setStartEID(start);
		reply.setEndEID(end);
		return reply;
	}

	private static nEvent noSuchTransaction(long txId, int requestId)
	{
		return new nExceptionEvent(nExceptionFactory.nTransactionNoSuchTXID, "No open transaction " + txId, requestId);
	}

	private static final class Transaction
	{
		final long myChannelId;
		List<nPublished> myEvents = new ArrayList<nPublished>();
		int myState = nTXIsCommitted.UNKNOWN;

		Transaction(long channelId)
		{
			myChannelId = channelId;
		}

		void add(List<nPublished> events)
		{
			if (myEvents != null && events != null)
			{
				myEvents.addAll(events);
			}
		}
	}
}
