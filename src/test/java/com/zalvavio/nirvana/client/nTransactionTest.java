package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Events published in a transaction reach a subscriber only once it is committed, with the
 * event ids the commit reports; an aborted transaction's events never arrive; the realm tells
 * whether a transaction was committed.
 */
public class nTransactionTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void commitDeliversAbortDoesNot() throws Exception
	{
		nChannel channel = realm.session().createChannel(new nChannelAttributes("/transactions/tx"));
		BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
		realm.session().findChannel(new nChannelAttributes("/transactions/tx")).addSubscriber(received::add);

		nTransaction committed = nTransactionFactory.create(new nTransactionAttributes(channel));
		committed.publish(nSubscribeTest.event(0));
		committed.publish(nSubscribeTest.event(1));
		// Nothing arrives within 300 ms before the commit.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		committed.commit();
		assertEquals(0, received.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		assertEquals(1, received.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		// The start and end ids are the ids the two committed events got: 0 and 1.
		assertEquals(0, committed.getStartEID());
		assertEquals(1, committed.getEndEID());
		assertTrue(committed.isCommitted(true));

		nTransaction aborted = nTransactionFactory.create(new nTransactionAttributes(channel));
		aborted.publish(nSubscribeTest.event(2));
		aborted.abort();
		assertFalse(aborted.isCommitted(true));
		assertTrue(aborted.isAborted(true));
		channel.publish(nSubscribeTest.event(3));
		// The aborted event 2 never arrives; the next event received is index 3.
		assertEquals(3, received.poll(10, TimeUnit.SECONDS).getProperties().getInt("index"));
		// The aborted publish took no id, so event 3 got id 2.
		assertEquals(2, channel.getLastEID());
	}
}
