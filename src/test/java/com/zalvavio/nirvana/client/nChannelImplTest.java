/*
 * Tests nChannelImpl with no server behind it. A dynamic proxy implements ClientConnectionManager,
 * answering getEventProcessor with the in-test processor and null for every other method. That
 * processor records each event sent in mySent and returns whatever myReply builds from it. Each
 * test sets myReply before a call, so a reply is either an nExceptionEvent (a refusal) or the
 * request echoed back (acceptance).
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nThreadManager;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The channel engine's subscription rules, against a connection that records each request and
 * answers it with a scripted reply.
 */
public class nChannelImplTest
{
	private final List<nEvent> mySent = new ArrayList<nEvent>();
	private Function<nEvent, nEvent> myReply;
	private nChannelImpl myChannel;

	@Before
	public void setUp() throws Exception
	{
		nEventProcessor processor = new nEventProcessor()
		{
			public nEvent writeEvent(nEvent evt)
			{
				mySent.add(evt);
				return myReply.apply(evt);
			}

			// The timed form ignores its timeout and delegates, so both forms record and reply in
			// the same way.
			public nEvent writeEvent(nEvent evt, long timeout)
			{
				return writeEvent(evt);
			}

			public void close()
			{
			}
		};
		// Only getEventProcessor yields a value; any other method the channel calls on the
		// connection gets null, which for a primitive return type would throw.
		ClientConnectionManager connection = (ClientConnectionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ClientConnectionManager.class},
				(proxy, method, args) -> method.getName().equals("getEventProcessor") ? processor : null);
		com.zalvavio.nirvana.base.nChannelAttributes attributes = new com.zalvavio.nirvana.base.nChannelAttributes("/unit/durables", 0, 0, 1);
		// Requests sent for this channel must carry 42 as their channel attributes id.
		attributes.setUniqueId(42);
		myChannel = new nChannelImpl(attributes, new nThreadManager("unit"), connection);
	}

	@Test
	public void durableSubscribeCarriesDurableIdAndWindowAndIsUndoneWhenRefused() throws Exception
	{
		nSharedDurable durable = new nSharedDurable(null, "shared", 7, -1, true, 0, null);
		// A reply with code 14 surfaces from addSubscriber as nNameDoesNotExistException.
		myReply = request -> new nExceptionEvent(14, "no such durable", false);
		try
		{
			myChannel.addSubscriber(evt -> { }, durable, null, false, 5);
			fail("a refused subscription must throw");
		}
		catch (nNameDoesNotExistException expected)
		{
		}
		// The refused request still went out, carrying channel id 42, durable name id 7 and the
		// window of 5 as its EID.
		nUserSubscribe request = (nUserSubscribe) mySent.get(0);
		assertEquals(42, request.getChannelAttributesId());
		assertEquals(7, request.getNameId());
		assertEquals(5, request.getEID());
		// After the refusal nothing of the subscription remains: the channel is not subscribed,
		// the channel list has no subscriber, and the durable has no unacked event manager.
		assertFalse(myChannel.isSubscribed());
		assertEquals(null, myChannel.getChannelList().getSubscriber());
		assertTrue(durable.getUnackedEventManagers().isEmpty());

		// Echoing the request counts as acceptance, and the same durable then subscribes and gains
		// exactly one unacked event manager.
		myReply = sent -> sent;
		myChannel.addSubscriber(evt -> { }, durable, null, false, 5);
		assertTrue(myChannel.isSubscribed());
		assertEquals(1, durable.getUnackedEventManagers().size());
	}

	@Test
	public void failedUnsubscribeKeepsTheSubscriptionUnlessForced() throws Exception
	{
		myReply = sent -> sent;
		myChannel.addSubscriber(evt -> { }, null, -1);
		// A reply with code 26 surfaces from removeSubscriber as nUnexpectedResponseException.
		myReply = request -> new nExceptionEvent(26, "refused", false);
		try
		{
			myChannel.removeSubscriber(false);
			fail("a refused unsubscribe must throw");
		}
		catch (nUnexpectedResponseException expected)
		{
		}
		// Without force, a failed unsubscribe leaves the subscription in place.
		assertTrue(myChannel.isSubscribed());
		try
		{
			myChannel.removeSubscriber(true);
			fail("a refused unsubscribe must throw");
		}
		catch (nUnexpectedResponseException expected)
		{
		}
		// With force, the local subscription is dropped even though the call still throws. The
		// last request sent has name id -1, since this subscription had no durable.
		assertFalse(myChannel.isSubscribed());
		assertEquals(-1, ((nRemoveSub) mySent.get(mySent.size() - 1)).getNameId());
	}
}
