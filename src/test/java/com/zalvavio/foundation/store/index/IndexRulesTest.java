/*
 * Builds a reliable store with four events, keyed 0 to 3, and one exclusive index with two
 * consumers registered with a window of 2. It checks that the window holds back further events,
 * and that a consumer's ack or rollback of an event it does not hold changes nothing. It also
 * checks how clearConsumer settles each consumer's events and what redelivery count a later
 * consumer then sees.
 */
package com.zalvavio.foundation.store.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.store.StoreTestEvent;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.store.fStoreFactory;
import com.zalvavio.foundation.store.fStoreType;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the exclusive index: a consumer's window, events it does not hold, and clearing a
 * consumer.
 */
public class IndexRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void windowForeignAcksAndClearedConsumersFollowTheRules() throws Exception
	{
		fStore store = fStoreFactory.getInstance().createStore(
				new fStoreAttributes(fStoreType.RELIABLE, new File(tmp.getRoot(), "store").getPath(), StoreTestEvent.FACTORY));
		// Shares the helpers of fPersistentExclusiveIndexManagerTest; a fresh store numbers these
		// events 0 to 3.
		fPersistentExclusiveIndexManagerTest.add(store, "a", "b", "c", "d");
		fEventIndexManager index = store.createIndex(new File(tmp.getRoot(), "durable").getPath(), -1, null,
				new fStoreIndexStatus(), true, fPersistentExclusiveIndexManagerTest.NO_LOG);
		// c1 may hold at most 2 unacknowledged events; c2 is registered with the last flag true,
		// which clearing treats as auto-ack.
		index.register("c1", true, 2, false);
		index.register("c2", true, 2, true);

		// a window of 2 refuses the third event and leaves it available
		assertEquals(0, index.allocateEvent("c1", 0, true));
		assertEquals(0, index.allocateEvent("c1", 1, true));
		assertTrue(index.atMaxPending("c1"));
		// -1 means refused: c1 already holds events 0 and 1.
		assertEquals(-1, index.allocateEvent("c1", 2, true));
		assertTrue(index.hasOutstandingEvent(2));

		// a consumer cannot settle what another holds
		assertEquals(0, index.allocateEvent("c2", 2, true));
		// 0 means nothing was settled, because event 0 belongs to c1; c1 still holds both, as the
		// depth check shows.
		assertEquals(0, index.acknowledgeEvent("c2", 0));
		assertEquals(0, index.rollbackEvent("c2", 1));
		assertEquals(2, index.getUnAcknowledgeDepth("c1"));

		// clearing c1 rolls its events back for redelivery; clearing the auto-ack c2 acknowledges
		ClearConsumerResult c1 = index.clearConsumer("c1");
		assertEquals(ClearConsumerOperation.ROLLBACK, c1.getType());
		// Clearing c1 lists the events it rolled back, 0 and 1, in order.
		assertArrayEquals(new long[] { 0, 1 }, c1.getEids());
		ClearConsumerResult c2 = index.clearConsumer("c2");
		assertEquals(ClearConsumerOperation.ACK, c2.getType());
		// Clearing c2 acknowledged event 2, so it is no longer outstanding.
		assertFalse(index.hasOutstandingEvent(2));
		assertEquals(0, index.getUnAcknowledgeDepth());
		index.register("c3", true, 10, false);
		// allocateEvent returns the number of earlier deliveries: events 0 and 1 were delivered
		// once to c1 and rolled back, so 1; event 3 was never delivered, so 0.
		assertEquals(1, index.allocateEvent("c3", 0, true));
		assertEquals(1, index.allocateEvent("c3", 1, true));
		assertEquals(0, index.allocateEvent("c3", 3, true));
		index.close();
		store.close();
	}
}
