/*
 * Exercises queues on one realm with events from nSubscribeTest.event, whose "index" property
 * numbers each push. One test pushes through the creating handle and reads through a found one by
 * peeking, counting, popping, waiting on an empty queue and handing a later push to an async
 * reader. Other tests cover sync and async transactional readers with rollback and commit, a
 * locally destroyed reader, and a refused replacement async reader. The last test writes an
 * nPopQueue request and reads it back under two release identifiers, with no realm involved.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;

import org.junit.Rule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A queue is created and found; pushed events can be peeked, counted and popped once each;
 * a pop on an empty queue waits for its timeout; an asynchronous reader gets events pushed later;
 * transactional readers get rolled-back events again and committed ones leave the queue.
 */
public class nQueueTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void pushPeekDetailsPopAndAsyncReader() throws Exception
	{
		// Two handles on one queue: pushes go through the created one, and reads and details come
		// through the found one.
		nQueue queue = realm.session().createQueue(new nChannelAttributes("/queues/queue"));
		nQueue found = realm.session().findQueue(new nChannelAttributes("/queues/queue"));
		for (int i = 0; i < 3; i++)
		{
			queue.push(nSubscribeTest.event(i));
		}
		// a request on the pushing session has its pushes stored before it is answered
		assertEquals(3, queue.size());
		assertEquals(3, found.getDetails().getNoOfEvents());
		// A minute either way lets a slow run pass while still showing the time is a current
		// timestamp.
		assertTrue(Math.abs(System.currentTimeMillis() - found.getDetails().getFirstEventTime()) < 60000);

		nQueueSyncReader reader = found.createReader(new nQueueReaderContext());
		// With a window of 2, the first peek returns events 0 and 1 with more left, and the second
		// peek on the same context continues at event 2 with none left. Peeking removes nothing,
		// so the pops below still get 0, 1 and 2.
		nQueuePeekContext peek = nQueueReader.createContext(2);
		nConsumeEvent[] window = reader.peek(peek);
		assertEquals(2, window.length);
		assertEquals(1, window[1].getProperties().getInt("index"));
		assertTrue(peek.hasMore());
		assertEquals(2, reader.peek(peek)[0].getProperties().getInt("index"));
		assertFalse(peek.hasMore());

		for (int i = 0; i < 3; i++)
		{
			assertEquals(i, reader.pop(5000).getProperties().getInt("index"));
		}
		assertEquals(0, queue.size());
		long start = System.currentTimeMillis();
		// The queue is empty, so pop waits out its 700 ms and returns null; the check allows 100
		// ms of slack below the timeout.
		assertNull(reader.pop(700));
		assertTrue(System.currentTimeMillis() - start >= 600);

		BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
		queue.createAsyncReader(new nQueueReaderContext(received::add));
		queue.push(nSubscribeTest.event(3));
		assertEquals(3, received.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		// Event 3 went to the async reader, so the sync reader finds nothing, which shows a pushed
		// event is taken only once.
		assertNull(reader.pop(0));
	}

	@Test(timeout = 30000)
	public void transactionalReadersGetRolledBackEventsAgain() throws Exception
	{
		nQueue queue = realm.session().createQueue(new nChannelAttributes("/queues/tx"));
		queue.push(nSubscribeTest.event(0));
		queue.push(nSubscribeTest.event(1));

		nQueueSyncTransactionReader reader = realm.session().findQueue(new nChannelAttributes("/queues/tx"))
				.createTransactionalReader(new nQueueReaderContext());
		assertEquals(0, reader.pop(5000).getEventID());
		assertEquals(1, reader.pop(5000).getEventID());
		// Trace: events 0 and 1 were popped, and rollback returns both, so the next pop is event 0
		// again. Commit then removes only 0, leaving event 1 and a size of 1.
		reader.rollback();
		assertEquals(0, reader.pop(5000).getEventID());
		reader.commit();
		assertEquals(1, queue.size());
		reader.destroyReader();

		BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
		nQueueAsyncTransactionReader async = queue.createAsyncTransactionalReader(new nQueueReaderContext(received::add, 1));
		// Event 1, still on the queue, is delivered to the async transactional reader. Rollback
		// redelivers it and commit empties the queue.
		assertEquals(1, received.poll(10, TimeUnit.SECONDS).getEventID());
		async.rollback();
		assertEquals(1, received.poll(10, TimeUnit.SECONDS).getEventID());
		async.commit();
		assertEquals(0, queue.size());
	}

	@Test(timeout = 30000)
	public void readerDestroyedLocallyCannotPop() throws Exception
	{
		nQueue queue = realm.session().createQueue(new nChannelAttributes("/queues/local"));
		queue.push(nSubscribeTest.event(0));
		nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
		// After a local destroy, pop throws nIllegalStateException and the pushed event stays on
		// the queue.
		reader.destroyReaderLocally();
		try
		{
			reader.pop(0);
			fail("a reader destroyed locally pops");
		}
		catch (nIllegalStateException expected)
		{
		}
		assertEquals(1, queue.size());
	}

	@Test(timeout = 30000)
	public void asyncReaderThatCannotReplaceTheSubscriberIsRefused() throws Exception
	{
		nQueue queue = realm.session().createQueue(new nChannelAttributes("/queues/replace"));
		queue.createAsyncReader(new nQueueReaderContext(event -> { }));
		try
		{
			// An async reader already exists on this queue, and the replacement's selector "colour
			// = = (" cannot be parsed. The call must throw instead of returning a reader.
			queue.createAsyncReaderPrevious(new nQueueReaderContext(event -> { }, "colour = = ("));
			fail("an async reader is returned though its subscriber could not be replaced");
		}
		catch (nIllegalArgumentException expected)
		{
		}
	}

	@Test
	public void popRequestKeepsAutoAckAndInfiniteWindowOnOlderReleases() throws Exception
	{
		for (ReleaseIdentifiers release : new ReleaseIdentifiers[] { ReleaseIdentifiers.R10_4_0_0, ReleaseIdentifiers.R10_5_0_0 })
		{
			nPopQueue autoAck = new nPopQueue(5L, nPopQueueCommand.POP, null, 1L);
			// A request built without setAutoAck reads back as auto-ack under both releases.
			assertTrue(release.name(), writeThenRead(release, autoAck).isAutoAck());

			nPopQueue infinite = new nPopQueue(5L, nPopQueueCommand.POP, null, 1L);
			infinite.setAutoAck(false);
			infinite.setIsInfiniteWindow(true);
			nPopQueue read = writeThenRead(release, infinite);
			assertFalse(release.name(), read.isAutoAck());
			assertTrue(release.name(), read.isInfiniteWindow());
		}
	}

	/**
	 * Writes the request through a stream bound to an event factory for the given release, then
	 * reads it into an empty nPopQueue with a factory for the same release. A field survives only
	 * if that release's encoding carries it.
	 */
	private static nPopQueue writeThenRead(ReleaseIdentifiers release, nPopQueue request) throws Exception
	{
		nEventFactory factory = new nEventFactory(release);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes, factory);
		request.writeExternal(out);
		// Flushing before toByteArray makes sure any buffered output is in the bytes that are read
		// back.
		out.flush();
		nPopQueue read = new nPopQueue();
		read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray()), factory));
		return read;
	}
}
