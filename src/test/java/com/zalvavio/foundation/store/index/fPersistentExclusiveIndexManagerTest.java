/*
 * Tests exclusive and filtered indexes over a persistent store, and the paged bitset queue that
 * keeps ids and per-id meta data on disk. It also supplies the helpers used by IndexRulesTest: a
 * store logger with every level off, a filter on text prefixes and a bulk add of events. In the
 * index tests, allocateEvent and get return an event's redelivery count, and the asserts trace
 * that count through acknowledges, rollbacks and a reopen of the store.
 */
package com.zalvavio.foundation.store.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.filters.fRule;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.SynchronizedPagedPrimitiveLongQueueWithMetaData;
import com.zalvavio.foundation.store.StoreTestEvent;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.store.fStoreFactory;
import com.zalvavio.foundation.store.fStoreType;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exclusive and filtered indexes over a store, and the persistent bitset queue under them.
 */
public class fPersistentExclusiveIndexManagerTest
{
	/** A store logger with every level off. */
	static final StoreLogger NO_LOG = (StoreLogger) Proxy.newProxyInstance(StoreLogger.class.getClassLoader(),
			new Class<?>[] { StoreLogger.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The rule casts each event to StoreTestEvent, so it only suits stores of this fixture.
	 * compareTo is identity, so two filters built for the same prefix never compare equal.
	 */
	static fFilter textStartsWith(final String prefix)
	{
		fFilter filter = new fFilter();
		filter.addRule(new fRule()
		{
			public boolean isMatch(Object event)
			{
				return ((StoreTestEvent) event).getText().startsWith(prefix);
			}

			public boolean compareTo(fRule rule)
			{
				return rule == this;
			}

			public String toString(int indent)
			{
				return prefix;
			}
		});
		return filter;
	}

	/**
	 * Each text becomes a persistent event with no TTL, keyed by the store's next key, so a fresh
	 * store numbers them 0, 1, 2 and so on.
	 */
	static void add(fStore store, String... texts)
	{
		for (String text : texts)
		{
			store.addEvent(new StoreTestEvent(store.allocateEventKey(), text, true, 0));
		}
	}

	/**
	 * Every call uses the same path, so reopening finds the events and index files left by the
	 * earlier store.
	 */
	private fStore openStore() throws Exception
	{
		return fStoreFactory.getInstance().createStore(
				new fStoreAttributes(fStoreType.PERSISTENT, new File(tmp.getRoot(), "queue").getPath(), StoreTestEvent.FACTORY));
	}

	@Test(timeout = 20000)
	public void consumerGetsAcksAndRollsBackWithRedeliveryCountAndFilteredIndexFollows() throws Exception
	{
		String indexName = new File(tmp.getRoot(), "durable").getPath();
		fStore store = openStore();
		add(store, "a0", "b1", "a2");
		fEventIndexManager index = store.createIndex(indexName, -1, null, new fStoreIndexStatus(), true, NO_LOG);
		index.register("c1", true, 10, false);

		// Trace: 0 and 1 are handed out with count 0; the ack of 0 and the rollback of 1 each
		// return 1 for one settled event; 1 is then next again and comes back with count 1.
		assertEquals(0, index.getNextAvailable());
		assertEquals(0, index.allocateEvent("c1", 0, true));
		assertEquals(0, index.allocateEvent("c1", 1, true));
		assertEquals(1, index.acknowledgeEvent("c1", 0));
		assertEquals(1, index.rollbackEvent("c1", 1));
		// the rolled-back event is next again, and says it was delivered once before
		assertEquals(1, index.getNextAvailable());
		assertEquals(1, index.allocateEvent("c1", 1, true));
		assertEquals(1, index.getUnAcknowledgeDepth("c1"));

		// events added later reach the index; the filtered index passes only matching events that
		// the base index still has outstanding
		add(store, "b3");
		// Event 3, added after the index was created, is picked up by the index.
		assertTrue(index.hasOutstandingEvent(3));
		fEventIndexManager filtered = store.createFilteredIndex(indexName + "-b", textStartsWith("b"), index, NO_LOG);
		// b1 is held by c1 and so not outstanding; the first match after -1 is b3 at 3, and
		// nothing matches after 3, giving -1.
		assertEquals(3, filtered.getNextAfter(-1));
		assertEquals(-1, filtered.getNextAfter(3));
		filtered.close();

		// reopened, the pending event is rolled back once more and redelivered with its count
		index.close();
		store.close();
		store = openStore();
		// Event 1 was still pending at close, so the reopened index makes it available again.
		index = store.createIndex(indexName, -1, null, new fStoreIndexStatus(), true, NO_LOG);
		assertEquals(1, index.getNextAvailable());
		index.register("c2", true, 10, false);
		// Count 2: one earlier rollback plus the one on reopen.
		assertEquals(2, index.allocateEvent("c2", 1, true));
		// Event 0 was acknowledged, so 1, 2 and 3 remain, split between available and pending.
		assertEquals(3, index.getEventDepth() + index.getUnAcknowledgeDepth());
		index.close();
		store.close();
	}

	@Test(timeout = 20000)
	public void rollbackStartingFromSkipsLowerEidsAndGetKeepsTheRedeliveryCount() throws Exception
	{
		fStore store = openStore();
		add(store, "a0", "a1", "a2");
		fEventIndexManager index = store.createIndex(new File(tmp.getRoot(), "durable").getPath(), -1, null, new fStoreIndexStatus(), true, NO_LOG);
		index.register("c1", true, 10, false);
		for (long eid = 0; eid < 3; eid++)
		{
			assertEquals(0, index.allocateEvent("c1", eid, true));
		}
		// 1 and 2 go back, the lower pending 0 stays
		assertEquals(2, index.rollbackEventsStartingFrom("c1", 1));
		assertEquals(1, index.getUnAcknowledgeDepth("c1"));

		// taken through get, the event keeps its count while pending, and a further rollback adds to it
		assertEquals(1, index.get("c1", 1));
		assertEquals(1, index.getRedeliveryCount(1));
		index.rollbackEvent(1);
		assertEquals(2, index.get("c1", 1));
		index.close();
		store.close();
	}

	@Test(timeout = 20000)
	public void persistentBitsetQueueReopensWithItsIdsAndMetaData() throws Exception
	{
		String file = new File(tmp.getRoot(), "ids.idx").getPath();
		// With 128 as the block size, 127 and 128 sit in neighbouring blocks and 5000 in a block
		// far beyond, so the reopen is tested across block edges.
		SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData> queue = new SynchronizedPagedPrimitiveLongQueueWithMetaData<>(file, 128, new RollbackData());
		long[] ids = { 3, 64, 127, 128, 5000 };
		for (long id : ids)
		{
			queue.add(id);
		}
		RollbackData data = new RollbackData();
		data.incrementRedeliveryCount();
		queue.putMetaData(5000, data);
		// 64 is cleared before close, so the reopened queue must not contain it.
		queue.clear(64);
		queue.close();

		queue = new SynchronizedPagedPrimitiveLongQueueWithMetaData<>(file, 128, new RollbackData());
		assertArrayEquals(new long[] { 3, 127, 128, 5000 }, queue.toArray());
		// poll takes the lowest id first, 3.
		assertEquals(3, queue.poll());
		// The meta data for 5000 survives the reopen with its count of 1.
		assertEquals(1, queue.getMetaData(5000).getRedeliveryCount());
		queue.close();
	}

	@Test(timeout = 20000)
	public void persistentBitsetQueueReopenedWithAnotherBlockSizeUsesTheStoredOne() throws Exception
	{
		String file = new File(tmp.getRoot(), "sized.idx").getPath();
		SynchronizedPagedPrimitiveLongQueueWithMetaData<RollbackData> queue = new SynchronizedPagedPrimitiveLongQueueWithMetaData<>(file, 128, new RollbackData());
		queue.add(3);
		queue.add(200);
		RollbackData data = new RollbackData();
		data.incrementRedeliveryCount();
		queue.putMetaData(200, data);
		queue.close();

		// Reopened with 256, the queue keeps the block size stored in the file, so ids and meta
		// data read back unchanged.
		queue = new SynchronizedPagedPrimitiveLongQueueWithMetaData<>(file, 256, new RollbackData());
		assertArrayEquals(new long[] { 3, 200 }, queue.toArray());
		assertEquals(1, queue.getMetaData(200).getRedeliveryCount());
		// The id added under the 256 request must still be readable when the file is opened with
		// 128 again.
		queue.add(5000);
		queue.close();

		queue = new SynchronizedPagedPrimitiveLongQueueWithMetaData<>(file, 128, new RollbackData());
		assertArrayEquals(new long[] { 3, 200, 5000 }, queue.toArray());
		queue.close();
	}
}
