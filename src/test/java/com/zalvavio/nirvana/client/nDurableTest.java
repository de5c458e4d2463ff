/*
 * Exercises durables made through a channel's nDurableManager. They are consumed by another
 * session that finds the same channel and collects delivered events in a blocking queue, so each
 * step can wait with a timeout. The tests cover an exclusive named durable resuming after its
 * acknowledged events and a shared durable redelivering unacknowledged events within a window.
 * They also cover the refusal of a duplicate name and of a second subscriber on an exclusive
 * durable in use.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import org.junit.Rule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Durables through the durable manager. An exclusive durable acknowledges what its listener
 * took, so after it subscribes again only the later events come; a shared durable keeps what was
 * not acknowledged and delivers it again; a serial one comes back as such; a deleted one is gone.
 */
public class nDurableTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void exclusiveDurableResumesAfterItsAcknowledgedEvents() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/durables/exclusive"));
		// Event 0 is published before the durable exists, and the first event delivered to it is
		// 1.
		channel.publish(nSubscribeTest.event(0));
		nDurableManager manager = channel.getDurableManager();
		nDurable durable = manager.add(nDurableAttributes.create(nDurableType.Named, "reader"));
		assertTrue(durable instanceof nExclusiveDurable);
		channel.publish(nSubscribeTest.event(1));
		channel.publish(nSubscribeTest.event(2));

		nChannel reader = realm.session().findChannel(new nChannelAttributes("/durables/exclusive"));
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		nEventListener listener = events::add;
		reader.addSubscriber(listener, durable);
		assertEquals(1, events.poll(10, TimeUnit.SECONDS).getEventID());
		assertEquals(2, events.poll(10, TimeUnit.SECONDS).getEventID());
		// Polls until the manager reports the durable at event id 2, so its progress through 1 and
		// 2 is recorded before the listener is removed.
		while (manager.get("reader").getEID() != 2)
		{
			Thread.sleep(20);
		}
		reader.removeSubscriber(listener);

		channel.publish(nSubscribeTest.event(3));
		// Resubscribes using a fresh lookup of the durable. Only 3 comes, and the empty 300 ms
		// poll shows that 1 and 2 are not sent again.
		reader.addSubscriber(listener, manager.get("reader"));
		assertEquals(3, events.poll(10, TimeUnit.SECONDS).getEventID());
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));

		reader.removeSubscriber(listener);
		manager.delete("reader");
		try
		{
			manager.get("reader");
			fail("a deleted durable is found");
		}
		catch (nNameDoesNotExistException expected)
		{
		}
	}

	@Test(timeout = 30000)
	public void sharedDurableDeliversAgainWhatWasNotAcknowledged() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/durables/shared"));
		nDurableManager manager = channel.getDurableManager();
		nSharedDurable shared = (nSharedDurable) manager.add(nDurableAttributes.create(nDurableType.Shared, "workers"));
		// A serial durable is added alongside the shared one; it reads back as nSerialDurable, and
		// getAll counts both.
		manager.add(nDurableAttributes.create(nDurableType.Serial, "inorder"));
		assertTrue(manager.get("inorder") instanceof nSerialDurable);
		assertEquals(2, manager.getAll().length);
		for (int i = 0; i < 4; i++)
		{
			channel.publish(nSubscribeTest.event(i));
		}

		nChannel worker = realm.session().findChannel(new nChannelAttributes("/durables/shared"));
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		nEventListener listener = events::add;
		// a window of two: the third event waits for an acknowledgement
		worker.addSubscriber(listener, shared, null, 2);
		assertEquals(0, events.poll(10, TimeUnit.SECONDS).getEventID());
		assertEquals(1, events.poll(10, TimeUnit.SECONDS).getEventID());
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		// Acknowledging event 0 frees one slot in the window of two, so event 2 is delivered while
		// 1 and 2 stay unacknowledged.
		shared.ack(new long[]{0});
		assertEquals(2, events.poll(10, TimeUnit.SECONDS).getEventID());

		// 1 and 2 were not acknowledged: they come again, before 3
		worker.removeSubscriber(listener);
		// With a window of 10, resubscribing delivers 1 and 2 again and then 3, in id order. That
		// leaves three outstanding, because none of those was acknowledged.
		worker.addSubscriber(listener, shared, null, 10);
		for (long eid = 1; eid < 4; eid++)
		{
			assertEquals(eid, events.poll(10, TimeUnit.SECONDS).getEventID());
		}
		assertEquals(3, manager.get("workers").getOutstandingEvents());
	}

	@Test(timeout = 30000)
	public void aBoundNameAndAnExclusiveDurableInUseAreRefused() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/durables/refused"));
		nDurable durable = channel.getDurableManager().add(nDurableAttributes.create(nDurableType.Named, "only"));
		try
		{
			channel.getDurableManager().add(nDurableAttributes.create(nDurableType.Named, "only"));
			fail("a durable name is bound twice");
		}
		catch (nNameAlreadyBoundException expected)
		{
		}
		// The first session now holds the exclusive durable. A second session subscribing to it is
		// refused with nNameAlreadyBoundException, the same exception as for the duplicate name.
		channel.addSubscriber(event -> { }, durable);
		try
		{
			realm.session().findChannel(new nChannelAttributes("/durables/refused")).addSubscriber(event -> { }, durable);
			fail("a second session subscribes to an exclusive durable in use");
		}
		catch (nNameAlreadyBoundException expected)
		{
		}
	}
}
