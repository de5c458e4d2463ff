/*
 * Part of the stand-in for the realm server (see nRealmServer): one connected client.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nBaseBatchedChannel;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nPurgeRequest;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the requests of one client from its connection and answers each one from the realm's
 * state.
 */
class nServerSession extends Thread
{
	private final nRealmServer myRealm;
	private final fConnection myConnection;
	private volatile boolean isClosed;

	nServerSession(nRealmServer realm, fConnection con)
	{
		super("StandInRealm-Session:" + con.getID());
		setDaemon(true);
		myRealm = realm;
		myConnection = con;
	}

	fConnection getConnection()
	{
		return myConnection;
	}

	void close()
	{
		isClosed = true;
		myConnection.close();
	}

	@Override
	public void run()
	{
		try
		{
			while (!isClosed)
			{
				fBaseEvent event = myConnection.read();
				if (event instanceof nEvent)
				{
					nEvent reply = handle((nEvent) event);
					if (reply != null)
					{
						send(reply);
					}
				}
			}
		}
		catch (IOException e)
		{
			// the client has gone
		}
		catch (RuntimeException e)
		{
			nConstants.logger.warn(e);
		}
		finally
		{
			myRealm.removeSession(this);
			myConnection.close();
		}
	}

	void send(nEvent event)
	{
		try
		{
			myConnection.write(event);
		}
		catch (Exception e)
		{
			nConstants.logger.debug(e);
		}
	}

	/**
	 * Answers one request.
	 *
	 * @return the reply to send, or null if there is none (or it has been sent already)
	 */
	nEvent handle(nEvent request)
	{
		switch (request.getId())
		{
			case nEventFactory.SERVER_HANDSHAKE:
				return handshake((nServerHandshake) request);
			case nEventFactory.CLIENTHEARTBEAT:
				nClientHeartBeat beat = (nClientHeartBeat) request;
				beat.setServerTime(System.currentTimeMillis());
				beat.setServerQueueSize((int) myConnection.getQueueSize());
				return beat;
			case nEventFactory.HEARTBEAT: // keep alive
				return null;
			case nEventFactory.CLIENT_CANCEL_REQUESTS: // the client cancels its outstanding requests: the pops it waits on
				nServerQueue.cancelWaiting(myRealm, this);
				return null;
			case nEventFactory.SERVER_DISCONNECT: // the client is closing
				return request;
			case nEventFactory.ADD_CHANNEL:
				return makeChannel((nMakeChannel) request);
			case nEventFactory.ADD_CHANNELS:
			case nEventFactory.DEL_CHANNELS:
				return batch((nBaseBatchedChannel) request);
			case nEventFactory.USER_FIND:
				return findChannel((nBaseUser) request);
			case nEventFactory.DEL_CHANNEL:
				return deleteChannel((nBaseUser) request);
			case nEventFactory.USER_GET_CHANNEL_LIST:
				return channelList((nGetChannelList) request);
			case nEventFactory.PUBLISH_REQUEST:
				return publish((nPublished) request);
			case nEventFactory.USER_SUBSCRIBE:
				return subscribe((nUserSubscribe) request);
			case nEventFactory.USER_UNSUBSCRIBE:
				return unsubscribe((nCachedChannelAttributes) request);
			case nEventFactory.CHANNEL_ITERATE:
				return iterate((nChannelIterate) request);
			case nEventFactory.MGR_NAMEDSUB:
			case nEventFactory.ACK_NAMEDSUB:
				return nServerDurables.handle(myRealm, this, (nCachedChannelAttributes) request);
			case nEventFactory.ADD_JOIN:
			case nEventFactory.DEL_JOIN:
				return nServerJoins.handle(myRealm, (nCachedChannelAttributes) request);
			case nEventFactory.ADD_REALM:
			case nEventFactory.DEL_REALM:
			case nEventFactory.GET_REALM:
				return myRealm.myRealmList.handle((nSynchronous) request);
			case nEventFactory.GET_LAST_EID:
			case nEventFactory.PURGE:
			case nEventFactory.GET_LAST_STORED_EID:
			case nEventFactory.PURGE_REQUEST:
				return channelInfo((nCachedChannelAttributes) request);
			case nEventFactory.MOD_CHANNEL:
				return nServerProtobuf.changeAttributes(myRealm, (com.zalvavio.nirvana.base.events.nChangeAttributes) request);
			case nEventFactory.SERVER_EXTENSION:
				return nServerExtension.answer((com.zalvavio.nirvana.base.events.nServerExtensionEvent) request);
			case nEventFactory.QUEUE_POP: // queue pop, details, peek, commit or rollback
			case nEventFactory.QUEUE_DETAILS:
			case nEventFactory.QUEUE_PEEK:
			case nEventFactory.QUEUE_TRANSACTION:
				return nServerQueue.handle(this, myRealm, (nCachedChannelAttributes) request);
			case nEventFactory.USER_TX_PUBLISH_REQUEST: // transaction publish, commit, abort, status, publish and commit
			case nEventFactory.USER_TX_COMMIT:
			case nEventFactory.USER_TX_ABORT:
			case nEventFactory.USER_TX_ISCOMMITTED:
			case nEventFactory.USER_TX_PUBLISH_COMMIT:
				return myRealm.myTransactions.handle(request);
			default:
				if (request instanceof nSynchronous)
				{
					return new nExceptionEvent(nExceptionFactory.nUnexpected, "The stand-in realm does not answer "
							+ request.getEventName(), ((nSynchronous) request).getRequestId());
				}
				return null;
		}
	}

	/**
	 * The handshake comes back with the session id (a new one, or the one the client had before),
	 * the realm's name, buffer limit and interfaces, and the client's subject as the login saw it.
	 */
	private nEvent handshake(nServerHandshake hs)
	{
		if (hs.getSessionId() == 0)
		{
			hs.setSessionId(myRealm.allocateSessionId());
		}
		hs.setRealmName(myRealm.getName());
		hs.setMaxBufferSize(nRealmServer.sMaxBufferSize);
		fSubject subject = myConnection.getDriver().getSubject();
		if (subject != null)
		{
			hs.setClientUser(subject.getUser());
			hs.setClientHostName(subject.getHost());
		}
		hs.setServerRNames(myRealm.getURLs());
		hs.setMemberOfCluster(false);
		hs.setFollowTheMaster(false);
		hs.clearServerDetails();
		return hs;
	}

	private nEvent makeChannel(nMakeChannel request)
	{
		nChannelAttributes attributes = request.getChannelAttributes();
		try
		{
			nServerStore store = myRealm.create(attributes, request.getInitialEID());
			if (store == null)
			{
				return new nExceptionEvent(nExceptionFactory.nChannelAlreadyExists,
						"Channel or queue " + attributes.getName() + " already exists", request.getRequestId());
			}
			request.setChannelAttributes(store.getAttributes());
			return request;
		}
		catch (IOException e)
		{
			return new nExceptionEvent(nExceptionFactory.nIllegalArgument,
					"Unable to create " + attributes.getName() + ": " + e.getMessage(), request.getRequestId());
		}
	}

	private nEvent findChannel(nBaseUser request)
	{
		nServerStore store = myRealm.find(request.getChannelAttributes().getName());
		if (store == null)
		{
			return notFound(request.getChannelAttributes().getName(), request.getRequestId());
		}
		request.setChannelAttributes(store.getAttributes());
		return request;
	}

	private nEvent deleteChannel(nBaseUser request)
	{
		nServerStore store = myRealm.delete(request.getChannelAttributes().getName());
		if (store == null)
		{
			return notFound(request.getChannelAttributes().getName(), request.getRequestId());
		}
		request.setChannelAttributes(store.getAttributes());
		return request;
	}

	/**
	 * Creates (37) or deletes (38) each store of the batch; each result is the answer the single
	 * request would get.
	 */
	private nEvent batch(nBaseBatchedChannel request)
	{
		fExternalable[] requests = request.getRequestAttributes();
		fExternalable[] results = new fExternalable[requests.length];
		for (int i = 0; i < requests.length; i++)
		{
			results[i] = request.getId() == nEventFactory.ADD_CHANNELS ? makeChannel((nMakeChannel) requests[i])
					: deleteChannel((nBaseUser) requests[i]);
		}
		request.setRequestAttributes(null);
		request.setResponseAttributes(results);
		return request;
	}

	/**
	 * With a list of attributes, the ones the realm has (a batch find); otherwise every store
	 * whose name matches the given regular expression, or all of them.
	 */
	private nEvent channelList(nGetChannelList request)
	{
		List<nChannelAttributes> result = new ArrayList<nChannelAttributes>();
		if (!request.getChannelList().isEmpty())
		{
			for (nChannelAttributes wanted : request.getChannelList())
			{
				nServerStore store = myRealm.find(wanted.getName());
				if (store != null)
				{
					result.add(store.getAttributes());
				}
			}
		}
		else
		{
			for (nServerStore store : myRealm.getStores())
			{
				if (request.getFolder() == null || store.getName().matches(request.getFolder()))
				{
					result.add(store.getAttributes());
				}
			}
		}
		request.setChannelList(result);
		return request;
	}

	/**
	 * A publish has no reply; a publish to a store that is not there is told to the client as a
	 * server originated exception.
	 */
	private nEvent publish(nPublished event)
	{
		nServerStore store = myRealm.find(event.getChannelAttributesId());
		if (store == null)
		{
			return new nChannelNotFoundExceptionEvent(event.getChannelAttributesId(),
					"Channel not found for published event", -1);
		}
		store.publish(event);
		return null;
	}

	private nEvent subscribe(nUserSubscribe request)
	{
		nServerStore store = myRealm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return storeNotFound(request);
		}
		if (request.getNameId() >= 0)
		{
			return store.myDurables.subscribe(this, request);
		}
		String selector = request.getSelector();
		fFilter filter;
		try
		{
			filter = parse(selector);
		}
		catch (Throwable e)
		{
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
		}
		if (store.myQueue != null)
		{
			return store.myQueue.subscribe(this, request, filter);
		}
		store.subscribe(this, request, filter, selector, request.getEID());
		return null;
	}

	private nEvent unsubscribe(nCachedChannelAttributes request)
	{
		nServerStore store = myRealm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return storeNotFound(request);
		}
		if (request instanceof com.zalvavio.nirvana.base.events.nRemoveSub
				&& ((com.zalvavio.nirvana.base.events.nRemoveSub) request).getNameId() >= 0)
		{
			return store.myDurables.unsubscribe(this, (com.zalvavio.nirvana.base.events.nRemoveSub) request);
		}
		if (store.myQueue != null)
		{
			return store.myQueue.unsubscribe(this, request);
		}
		if (!store.removeSubscriber(myConnection))
		{
			return new nExceptionEvent(nExceptionFactory.nUserNotSubscribed,
					"Not subscribed to " + store.getName(), request.getRequestId());
		}
		return request;
	}

	/**
	 * An iterator keeps its position at the client, which sends it with each request, so the
	 * answer is computed from the store alone: the events after the position (next), the first or
	 * last matching event, or the one before the position (previous).
	 */
	private nEvent iterate(nChannelIterate request)
	{
		nServerStore store = myRealm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return storeNotFound(request);
		}
		fFilter filter;
		try
		{
			filter = parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
		}
		switch (request.getCommand())
		{
			case nChannelIterate.sNext:
				request.setEvents(store.getEvents(request.getEID() + 1, Long.MAX_VALUE, filter,
						Math.max(1, request.getPrefetchSize())));
				break;
			case nChannelIterate.sFirst:
				request.setEvent(first(store.getEvents(0, Long.MAX_VALUE, filter, 1)));
				break;
			case nChannelIterate.sLast:
				request.setEvent(previous(store, store.getLastEID() + 1, filter));
				break;
			case nChannelIterate.sPrev:
				request.setEvent(previous(store, request.getEID(), filter));
				break;
			default:
				// open and close: nothing is held for the iterator here
				break;
		}
		return request;
	}

	/**
	 * Last event id (3), last stored event id (7) and purges (4 and 95) of one store.
	 */
	private nEvent channelInfo(nCachedChannelAttributes request)
	{
		nServerStore store = myRealm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return storeNotFound(request);
		}
		switch (request.getId())
		{
			case nEventFactory.GET_LAST_EID:
				((nGetLastEID) request).setEID(store.getLastEID());
				((nGetLastEID) request).setEventCount((int) store.getNumberOfEvents());
				break;
			case nEventFactory.GET_LAST_STORED_EID:
				((nGetLastStoredEID) request).setEID(store.getStore().getLastEventAvailableKey());
				break;
			case nEventFactory.PURGE:
				nPurge purge = (nPurge) request;
				try
				{
					store.purgeEvents(purge.getStartEID(), purge.getEndEID(), parse(purge.getSelector()));
				}
				catch (Throwable e)
				{
					return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
				}
				break;
			default:
				nPurgeRequest purgeRequest = (nPurgeRequest) request;
				store.purgeEvents(purgeRequest.getStartEID(), purgeRequest.getEndEID(), null);
				purgeRequest.setResponse(true);
				break;
		}
		return request;
	}

	static fFilter parse(String selector) throws Exception
	{
		if (selector == null || selector.trim().isEmpty())
		{
			return null;
		}
		return new MessageFilter(selector).createFilter();
	}

	private static nPublished first(List<nPublished> events)
	{
		return events.isEmpty() ? null : events.get(0);
	}

	/**
	 * The matching event with the highest event id below the one given.
	 */
	private static nPublished previous(nServerStore store, long before, fFilter filter)
	{
		for (long eid = before - 1; eid >= Math.max(store.getFirstEID(), 0); eid--)
		{
			nEvent event = store.getEvent(eid);
			if (event != null && (filter == null || filter.isMatch(event)))
			{
				return (nPublished) event;
			}
		}
		return null;
	}

	static nEvent notFound(String name, int requestId)
	{
		return new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Channel or queue " + name + " not found", requestId);
	}

	static nEvent storeNotFound(nCachedChannelAttributes request)
	{
		return new nChannelNotFoundExceptionEvent(request.getChannelAttributesId(),
				"Channel or queue not found", request.getRequestId());
	}
}
