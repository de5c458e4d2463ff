/*
 * Part of the stand-in for the realm server (see nRealmServer): one channel or queue of the realm.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The project's nChannelList over an fStore. Its subscribers are the channel connections, each an
 * fFilterConnection that passes only the events its selector matches.
 */
class nServerStore extends nChannelList
{
	/** The durables of this channel. */
	final nServerDurables myDurables = new nServerDurables(this);
	/** The joins from this channel to others. */
	final nServerJoins myJoins = new nServerJoins(this);
	/** The readers of this store when it is a queue (channel mode 101), else null. */
	nServerQueue myQueue;

	nServerStore(nChannelAttributes attributes, fStore store)
	{
		super(attributes);
		switchStore(store);
		channelConnections = new nConnectionArray(null, false);
	}

	/**
	 * Stores a published event under the next event id and hands it to every subscriber.
	 */
	synchronized void publish(nPublished event)
	{
		event.setId(nEventFactory.PUBLISHED);
		event.setEID(allocateEventKey());
		checkAndSetDefaultEventPriority(event);
		getStore().addEvent(event);
		for (fBaseConnection subscriber : channelConnections.getArray())
		{
			send(subscriber, event);
		}
		myDurables.deliver();
		myJoins.forward(event);
		if (myQueue != null)
		{
			myQueue.dispatch();
		}
	}

	/**
	 * Adds the session's connection as a subscriber, after sending the reply to its request. With
	 * a start event id (0 or more) the stored events from that id on are sent first; -1 means only
	 * events published from now on.
	 */
	synchronized void subscribe(nServerSession session, nEvent reply, fFilter filter, String selector, long startEID)
	{
		fBaseConnection con = session.getConnection();
		fFilterConnection subscriber = new fFilterConnection(con, filter, selector);
		session.send(reply);
		if (startEID >= 0)
		{
			for (nPublished event : getEvents(startEID, Long.MAX_VALUE, null, Integer.MAX_VALUE))
			{
				send(subscriber, event);
			}
		}
		removeSubscriber(con);
		channelConnections.put(subscriber);
	}

	/**
	 * Removes the subscription of the connection.
	 *
	 * @return whether the connection was subscribed
	 */
	synchronized boolean removeSubscriber(fBaseConnection con)
	{
		if (myQueue != null)
		{
			return myQueue.removeConnection(con.getID());
		}
		return channelConnections.remove((fBaseConnection) channelConnections.get(con));
	}

	/**
	 * Stored events with ids from first to last (both included) that the filter matches, in event
	 * id order, at most max of them.
	 */
	List<nPublished> getEvents(long first, long last, fFilter filter, int max)
	{
		List<nPublished> result = new ArrayList<nPublished>();
		fBaseEvent[] buffer = new fBaseEvent[64];
		long from = Math.max(first, 0);
		while (result.size() < max && from <= last)
		{
			int n = getEvents(from, buffer);
			if (n <= 0)
			{
				break;
			}
			for (int i = 0; i < n && result.size() < max; i++)
			{
				nPublished event = (nPublished) buffer[i];
				if (event.getEID() > last)
				{
					return result;
				}
				if (filter == null || filter.isMatch(event))
				{
					result.add(event);
				}
				from = event.getEID() + 1;
			}
		}
		return result;
	}

	void closeStore()
	{
		try
		{
			getStore().close();
		}
		catch (IOException e)
		{
			nConstants.logger.warn(e);
		}
	}

	void deleteStore()
	{
		setDeleted();
		try
		{
			getStore().destroy();
		}
		catch (IOException e)
		{
			nConstants.logger.warn(e);
		}
	}

	private void send(fBaseConnection subscriber, nPublished event)
	{
		try
		{
			subscriber.write(event);
		}
		catch (Exception e)
		{
			// A subscriber whose connection has gone is dropped.
			channelConnections.remove(subscriber);
		}
	}
}
