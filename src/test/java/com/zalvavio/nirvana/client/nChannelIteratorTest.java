/*
 * Publishes five events with ids 0 to 4 and reads them back through three iterators: one over
 * everything, one from a given event id, and one filtered by a selector. Each iterator is closed
 * after use.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A channel iterator reads the events in order, from a given event id, and with a selector.
 */
public class nChannelIteratorTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void iteratorReadsInOrderFromEventIdAndWithSelector() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/iterator/events"));
		for (int i = 0; i < 5; i++)
		{
			channel.publish(nSubscribeTest.event(i));
		}
		assertEquals(4, channel.getLastEID());

		nChannelIterator all = channel.createIterator();
		for (int i = 0; i < 5; i++)
		{
			assertEquals(i, all.getNext().getProperties().getInt("index"));
		}
		// Once all events have been read, getNext returns null.
		assertNull(all.getNext());
		all.close();

		// Starting at id 2 yields 2 and then 3, so the start id itself is included.
		nChannelIterator fromTwo = channel.createIterator(2);
		assertEquals(2, fromTwo.getNext().getEventID());
		assertEquals(3, fromTwo.getNext().getEventID());
		fromTwo.close();

		nChannelIterator red = channel.createIterator("colour = 'red'");
		// The selector matches ids 0, 2 and 4 only, and then getNext returns null.
		assertEquals(0, red.getNext().getEventID());
		assertEquals(2, red.getNext().getEventID());
		assertEquals(4, red.getNext().getEventID());
		assertNull(red.getNext());
		red.close();
	}
}
