/*
 * Exercises stores built by fStoreFactory in a temporary folder, using StoreTestEvent. Helpers
 * create attributes, add events under freshly allocated keys, and list the keys an iterator
 * yields. The tests add, read, remove and iterate on each store type, then reopen the disk-backed
 * types to check that keys and the next key survive. They also check that TTL and capacity tasks
 * remove events in the background, that a cache counts hits and misses, and how a reliable store
 * accounts for memory after partial purges.
 */
package com.zalvavio.foundation.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.persist.cache.fEventCache;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.fEventIterator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stores of every type built by fStoreFactory.
 */
public class fStoreFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The name becomes a folder under tmp, so calling again with the same name reopens the same
	 * files.
	 */
	private fStoreAttributes attributes(fStoreType type, String name, int eventsPerSpindle)
	{
		fStoreAttributes attr = new fStoreAttributes(type, new File(tmp.getRoot(), name).getPath(), StoreTestEvent.FACTORY);
		attr.setEventsPerSpindle(eventsPerSpindle);
		return attr;
	}

	private static void add(fStore store, String... texts)
	{
		for (String text : texts)
		{
			// Keys come from allocateEventKey, so a fresh store gets 0, 1 and 2 for three events.
			store.addEvent(new StoreTestEvent(store.allocateEventKey(), text, true, 0));
		}
	}

	private static long[] keys(fStore store)
	{
		// The iterator is closed in finally even when size or keyAt throws.
		fEventIterator it = store.getEventIterator();
		try
		{
			long[] keys = new long[it.size()];
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = it.keyAt(i);
			}
			return keys;
		}
		finally
		{
			it.close();
		}
	}

	@Test(timeout = 30000)
	public void everyTypeAddsReadsIteratesPurgesAndDiskTypesReopen() throws Exception
	{
		// Each pair is a store type and an events-per-spindle count. PERSISTENT and MIXED run with
		// both 0 and 100, and the name (for example PERSISTENT-100) keeps their files apart.
		Object[][] types = { { fStoreType.RELIABLE, 0 }, { fStoreType.SIMPLE, 0 }, { fStoreType.TRANSIENT, 0 },
				{ fStoreType.OFF_HEAP, 0 }, { fStoreType.PERSISTENT, 0 }, { fStoreType.MIXED, 0 }, { fStoreType.PAGED, 0 },
				{ fStoreType.PERSISTENT, 100 }, { fStoreType.MIXED, 100 } };
		for (Object[] t : types)
		{
			String name = t[0] + "-" + t[1];
			fStore store = fStoreFactory.getInstance().createStore(attributes((fStoreType) t[0], name, (Integer) t[1]));
			add(store, "a", "b", "c");
			assertEquals(name, 3, store.getNumberOfEvents());
			assertEquals(name, "b", ((StoreTestEvent) store.getEvent(1)).getText());
			assertArrayEquals(name, new long[] { 0, 1, 2 }, keys(store));
			// removeEvent returns how many events it removed, here 1 for key 0.
			assertEquals(name, 1, store.removeEvent(0));
			assertNull(name, store.getEvent(0));
			assertArrayEquals(name, new long[] { 1, 2 }, keys(store));
			store.close();

			// Only these three types are reopened, and they are expected to keep their events.
			if (t[0] == fStoreType.PERSISTENT || t[0] == fStoreType.MIXED || t[0] == fStoreType.PAGED)
			{
				store = fStoreFactory.getInstance().createStore(attributes((fStoreType) t[0], name, (Integer) t[1]));
				assertArrayEquals(name + " reopened", new long[] { 1, 2 }, keys(store));
				assertEquals(name + " reopened", "c", ((StoreTestEvent) store.getEvent(2)).getText());
				// After reopening, the next key is 3, one past the highest key ever allocated,
				// even though key 0 was removed.
				assertEquals(name + " reopened", 3, store.allocateEventKey());
				store.close();
			}
		}
	}

	/**
	 * Polls every 50 ms for up to 10 seconds until the key count matches. It then compares the
	 * exact keys, so a timeout ends in a failed assertion instead of a hang.
	 */
	private static void waitForKeys(fStore store, long[] expected) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (keys(store).length != expected.length && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertArrayEquals(expected, keys(store));
	}

	@Test(timeout = 30000)
	public void ttlAndCapacityTasksRemoveEventsAndCachesServeHits() throws Exception
	{
		fStoreAttributes ttlAttr = attributes(fStoreType.MIXED, "ttl", 0);
		ttlAttr.setTtl(300);
		fStore ttlStore = fStoreFactory.getInstance().createStore(ttlAttr);
		// Event tasks are set up explicitly here, and the test relies on them for the background
		// removal.
		ttlStore.setupEventTasks(ttlStore.getEventStore(), null, 0, true);
		add(ttlStore, "a", "b");
		waitForKeys(ttlStore, new long[0]);
		ttlStore.close();

		fStoreAttributes capAttr = attributes(fStoreType.RELIABLE, "capacity", 0);
		// With capacity 2 and five events keyed 0 to 4, only the two newest, keys 3 and 4, are
		// expected to remain.
		capAttr.setCapacity(2);
		fStore capStore = fStoreFactory.getInstance().createStore(capAttr);
		capStore.setupEventTasks(capStore.getEventStore(), null, 0, true);
		add(capStore, "a", "b", "c", "d", "e");
		waitForKeys(capStore, new long[] { 3, 4 });
		capStore.close();

		// Key 7 is present and key 8 is absent, so one get hits and one misses: both counters end
		// at 1.
		fEventCache cache = fEventCacheFactory.create(fEventCacheFactory.CACHE_TYPE.FIXED_SOFT_REFERENCE);
		cache.put(new StoreTestEvent(7, "x", true, 0));
		assertEquals("x", ((StoreTestEvent) cache.get(7)).getText());
		assertNull(cache.get(8));
		assertEquals(1, cache.getCacheHits());
		assertEquals(1, cache.getCacheMiss());
	}

	@Test(timeout = 30000)
	public void reliablePurgeOfPartOfTheEventsReleasesTheirMemory() throws Exception
	{
		fStore store = fStoreFactory.getInstance().createStore(attributes(fStoreType.RELIABLE, "purge", 0));
		add(store, "a", "bb", "ccc", "dddd", "eeeee");
		// removeEvents(1, 2) removes keys 1 and 2, both ends included, and reports 2.
		assertEquals(2, store.removeEvents(1, 2));
		assertArrayEquals(new long[] { 0, 3, 4 }, keys(store));
		// The expected usage reads as 64 per remaining event plus 2 per character of text. The
		// remaining texts are a, dddd and eeeee, so 192 + 2 × 10 = 212.
		assertEquals(64 * 3 + 2 * (1 + 4 + 5), store.getEventStore().getMemoryUsage());
		assertEquals(2, store.removeEvents(3, 4));
		// Only "a" remains, so the usage is 64 + 2 = 66.
		assertEquals(64 + 2, store.getEventStore().getMemoryUsage());
		store.close();
	}
}
