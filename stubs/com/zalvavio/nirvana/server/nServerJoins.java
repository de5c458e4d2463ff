/*
 * Part of the stand-in for the realm server (see nRealmServer): the joins from one channel to
 * other channels or queues of the realm (nAddJoin 25, nDelJoin 26).
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each event stored on the source channel is stored as a new event on every destination whose
 * selector it matches, and so reaches the destination's subscribers. The chain of joins one event
 * follows is at most the join's hop count long and never comes back to a channel it has passed.
 */
class nServerJoins
{
	private static final ThreadLocal<List<nServerStore>> sPath = ThreadLocal.withInitial(ArrayList::new);

	private final nServerStore mySource;
	private final List<Join> myJoins = new CopyOnWriteArrayList<Join>();

	nServerJoins(nServerStore source)
	{
		mySource = source;
	}

	/**
	 * Adds (25) or deletes (26) a join of the channel the request names.
	 */
	static nEvent handle(nRealmServer realm, nCachedChannelAttributes request)
	{
		nServerStore source = realm.find(request.getChannelAttributesId());
		if (source == null)
		{
			return nServerSession.storeNotFound(request);
		}
		if (request instanceof nAddJoin)
		{
			return source.myJoins.add(realm, (nAddJoin) request);
		}
		nDelJoin delete = (nDelJoin) request;
		String name = delete.getDestinationAttributes() != null ? delete.getDestinationAttributes().getName()
				: delete.getDestination();
		Join join = source.myJoins.find(name);
		if (join == null || !source.myJoins.myJoins.remove(join))
		{
			return new nExceptionEvent(nExceptionFactory.nChannelNotFound, "No join from " + source.getName() + " to "
					+ name, request.getRequestId());
		}
		return request;
	}

	private synchronized nEvent add(nRealmServer realm, nAddJoin request)
	{
		String name = request.getDestination().getName();
		nServerStore destination = realm.find(name);
		if (destination == null)
		{
			return nServerSession.notFound(name, request.getRequestId());
		}
		if (find(name) != null)
		{
			return new nExceptionEvent(nExceptionFactory.nDuplicateJoin, "A join from " + mySource.getName() + " to "
					+ name + " exists already", request.getRequestId());
		}
		try
		{
			myJoins.add(new Join(destination, nServerSession.parse(request.getSelector()), request.getHopCount()));
		}
		catch (Throwable e)
		{
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), request.getRequestId());
		}
		return request;
	}

	private Join find(String destination)
	{
		for (Join join : myJoins)
		{
			if (join.myDestination.getName().equals(destination))
			{
				return join;
			}
		}
		return null;
	}

	/**
	 * Stores a copy of the event just stored on the source on each destination it may reach.
	 */
	void forward(nPublished event)
	{
		List<nServerStore> path = sPath.get();
		path.add(mySource);
		try
		{
			for (Join join : myJoins)
			{
				nServerStore destination = join.myDestination;
				if (path.size() <= join.myHopCount && !path.contains(destination) && !destination.isDeleted()
						&& (join.myFilter == null || join.myFilter.isMatch(event)))
				{
					nPublished copy = (nPublished) event.getClone();
					copy.setChannelAttributesId(destination.getAttributes().getUniqueId());
					destination.publish(copy);
				}
			}
		}
		finally
		{
			path.remove(path.size() - 1);
		}
	}

	private static final class Join
	{
		final nServerStore myDestination;
		final fFilter myFilter;
		final int myHopCount;

		Join(nServerStore destination, fFilter filter, int hopCount)
		{
			myDestination = destination;
			myFilter = filter;
			myHopCount = hopCount;
		}
	}
}
