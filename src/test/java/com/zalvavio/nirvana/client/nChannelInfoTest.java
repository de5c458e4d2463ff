/*
 * Publishes four events to a new channel, then purges one by id and a selected range, checking the
 * last event id and the event count after each step.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The last event id and the event count follow publishes; purge removes the events it names.
 */
public class nChannelInfoTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void lastEventIdAndCountFollowPublishesAndPurges() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/info/events"));
		// An empty channel reports last id -1 and count 0; ids start at 0, so after four publishes
		// the last id is 3.
		assertEquals(-1, channel.getLastEID());
		assertEquals(0, channel.getEventCount());

		for (int i = 0; i < 4; i++)
		{
			channel.publish(nSubscribeTest.event(i));
		}
		assertEquals(3, channel.getLastEID());
		assertEquals(4, channel.getEventCount());

		channel.purgeEvent(1, false);
		assertEquals(3, channel.getEventCount());
		// Of the remaining ids 0, 2 and 3, this purge removes 0 and 2 and keeps 3. The last id
		// stays 3, so purging does not lower it.
		channel.purgeEvents(0, 3, "colour = 'red'", false);
		assertEquals(1, channel.getEventCount());
		assertEquals(3, channel.getLastEID());
		assertEquals(3, channel.createIterator().getNext().getEventID());
	}
}
