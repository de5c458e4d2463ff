package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Events published on a channel joined to another (with a selector) reach the other's
 * subscriber; a second join to the same destination is refused; after the join is deleted the
 * events do not reach it.
 */
public class nJoinTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void joinedEventsReachTheDestinationUntilTheJoinIsDeleted() throws Exception
	{
		nSession session = realm.session();
		nChannel source = session.createChannel(new nChannelAttributes("/joins/source"));
		nChannel destination = session.createChannel(new nChannelAttributes("/joins/destination"));
		// Only red events pass the join, and event 1 is not red.
		source.joinChannel(destination, "colour = 'red'");
		try
		{
			// A join with no selector to the same destination is still a duplicate.
			source.joinChannel(destination);
			fail("a channel is joined twice to the same destination");
		}
		catch (nDuplicateJoinException expected)
		{
		}

		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		realm.session().findChannel(new nChannelAttributes("/joins/destination")).addSubscriber(events::add);
		for (int i = 0; i < 3; i++)
		{
			source.publish(nSubscribeTest.event(i));
		}
		nConsumeEvent first = events.poll(10, TimeUnit.SECONDS);
		assertEquals(0, first.getProperties().getInt("index"));
		assertEquals("event 0", new String(first.getEventData(), "UTF-8"));
		// Event 1 is held back by the selector, so 2 follows 0.
		assertEquals(2, events.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		// Joined events take the destination's own ids: two arrived, so the last one is 1.
		assertEquals(1, destination.getLastEID());

		source.deleteJoin(destination);
		source.publish(nSubscribeTest.event(4));
		// Event 4 is red, but the join is gone, so nothing arrives within half a second.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}
}
