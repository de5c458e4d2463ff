/*
 * Publishes events built by event(i) and checks how subscribers receive them. A plain subscriber
 * gets them in order, with IDs counting from 0. A selector subscriber gets only matching ones, and
 * a removed listener gets nothing more. A subscriber that starts at an event ID gets stored events
 * first. On a multiplexed session, re-adding a listener replaces its filter, and removals do not
 * stop later listeners. A selector that cannot be parsed is refused.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Events published with properties reach an asynchronous subscriber in order, a subscriber
 * with a selector gets only the matching ones, and after removeSubscriber nothing more arrives.
 */
public class nSubscribeTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void subscribersReceiveInOrderWithSelectorUntilRemoved() throws Exception
	{
		nChannel publisher = realm.session().createChannel(new nChannelAttributes("/subscribe/events"));
		nChannel all = realm.session().findChannel(new nChannelAttributes("/subscribe/events"));
		// Each subscriber uses its own found handle, so both subscriptions on the channel are
		// separate.
		nChannel red = realm.session().findChannel(new nChannelAttributes("/subscribe/events"));
		BlockingQueue<nConsumeEvent> allEvents = new LinkedBlockingQueue<nConsumeEvent>();
		BlockingQueue<nConsumeEvent> redEvents = new LinkedBlockingQueue<nConsumeEvent>();
		// The listener is kept so that the same object can be passed to removeSubscriber; a new
		// method reference might not be equal to it.
		nEventListener allListener = allEvents::add;
		all.addSubscriber(allListener);
		red.addSubscriber(redEvents::add, "colour = 'red'");

		for (int i = 0; i < 6; i++)
		{
			publisher.publish(event(i));
		}
		for (int i = 0; i < 6; i++)
		{
			nConsumeEvent received = allEvents.poll(10, TimeUnit.SECONDS);
			assertEquals(i, received.getProperties().getInt("index"));
			// On a new channel the event ID equals the index, because IDs start at 0 and follow
			// publish order.
			assertEquals(i, received.getEventID());
			assertEquals("event " + i, new String(received.getEventData(), "UTF-8"));
		}
		// The red subscriber gets only the even indexes 0, 2 and 4.
		for (int i = 0; i < 6; i += 2)
		{
			assertEquals(i, redEvents.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		}

		all.removeSubscriber(allListener);
		publisher.publish(event(6));
		assertEquals(6, redEvents.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		// Event 6 reached the red subscriber, so the 500 ms with nothing on the removed listener's
		// queue shows it no longer receives.
		assertNull(allEvents.poll(500, TimeUnit.MILLISECONDS));
		assertNull(redEvents.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test(timeout = 30000)
	public void subscriberFromEventIdGetsStoredEventsFirst() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/subscribe/stored"));
		for (int i = 0; i < 3; i++)
		{
			channel.publish(event(i));
		}
		// Three publishes on a new channel give IDs 0 to 2, so the last ID is 2.
		assertEquals(2, channel.getLastEID());
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		// Starting from ID 1, the subscriber first gets stored events 1 and 2, then the live event
		// 3.
		realm.session().findChannel(new nChannelAttributes("/subscribe/stored")).addSubscriber(events::add, 1);
		channel.publish(event(3));
		for (int i = 1; i < 4; i++)
		{
			assertEquals(i, events.poll(10, TimeUnit.SECONDS).getEventID());
		}
	}

	@Test(timeout = 30000)
	public void multiplexedListenersFollowReplaceRemoveAndAdd() throws Exception
	{
		// The session is built directly because multiplexing must be switched on before init.
		nSession session = nSessionFactory.create(new nSessionAttributes(new String[]{realm.getURL()}));
		session.setChannelMultiplexing(true);
		session.init();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("/subscribe/multiplexed"));
			BlockingQueue<nConsumeEvent> first = new LinkedBlockingQueue<nConsumeEvent>();
			BlockingQueue<nConsumeEvent> second = new LinkedBlockingQueue<nConsumeEvent>();
			BlockingQueue<nConsumeEvent> third = new LinkedBlockingQueue<nConsumeEvent>();
			BlockingQueue<nConsumeEvent> fourth = new LinkedBlockingQueue<nConsumeEvent>();
			nEventListener secondListener = second::add;
			nEventListener thirdListener = third::add;
			channel.addSubscriber(first::add);
			channel.addSubscriber(secondListener);
			channel.addSubscriber(thirdListener);

			// Re-adding a listener replaces its filter.
			channel.addSubscriber(secondListener, "colour = 'red'");
			channel.publish(event(0));
			channel.publish(event(1));
			assertEquals(0, first.poll(10, TimeUnit.SECONDS).getEventID());
			assertEquals(1, first.poll(10, TimeUnit.SECONDS).getEventID());
			assertEquals(0, second.poll(10, TimeUnit.SECONDS).getEventID());
			// After re-adding, the second listener's filter is red only, so it gets event 0 but
			// not the blue event 1.
			assertNull(second.poll(500, TimeUnit.MILLISECONDS));

			// A listener added after two were removed gets events.
			channel.removeSubscriber(secondListener);
			channel.removeSubscriber(thirdListener);
			channel.addSubscriber(fourth::add);
			channel.publish(event(2));
			assertEquals(2, fourth.poll(10, TimeUnit.SECONDS).getEventID());

			// A filtered listener re-added with the same filter still gets its events.
			nChannel filtered = session.createChannel(new nChannelAttributes("/subscribe/refiltered"));
			BlockingQueue<nConsumeEvent> red = new LinkedBlockingQueue<nConsumeEvent>();
			BlockingQueue<nConsumeEvent> blue = new LinkedBlockingQueue<nConsumeEvent>();
			nEventListener blueListener = blue::add;
			filtered.addSubscriber(red::add, "colour = 'red'");
			filtered.addSubscriber(blueListener, "colour = 'blue'");
			// The same listener is added twice with the same filter. It must still receive blue
			// event 1, while red event 0 goes to the other listener.
			filtered.addSubscriber(blueListener, "colour = 'blue'");
			filtered.publish(event(0));
			filtered.publish(event(1));
			assertEquals(0, red.poll(10, TimeUnit.SECONDS).getEventID());
			assertEquals(1, blue.poll(10, TimeUnit.SECONDS).getEventID());
		}
		finally
		{
			// This session did not come from the rule, so it is closed here even when an assertion
			// fails.
			nSessionFactory.close(session);
		}
	}

	@Test(timeout = 30000, expected = nSelectorParserException.class)
	public void badSelectorIsRefused() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/subscribe/refused"));
		// The unbalanced parenthesis makes the selector unparsable, and the add throws
		// nSelectorParserException.
		channel.addSubscriber(event -> { }, "colour = 'red' and (");
	}

	/**
	 * Builds the shared test event: its "index" property, a "colour" of red for even and blue for
	 * odd indexes, and the body "event " plus the index. The queue, join and session control tests
	 * use it too.
	 */
	static nConsumeEvent event(int index) throws Exception
	{
		nEventProperties properties = new nEventProperties();
		properties.put("index", index);
		properties.put("colour", index % 2 == 0 ? "red" : "blue");
		return new nConsumeEvent(properties, ("event " + index).getBytes("UTF-8"));
	}
}
