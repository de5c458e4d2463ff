package com.zalvavio.foundation.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.tasks.fMixedEventTTLManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the stores rest on: which types the factory refuses, expiry of mixed events in several
 * TTL buckets at once, and reads after a maintenance whose rename fails.
 */
public class StoreRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void factoryRefusesTypesWithoutAStore()
	{
		for (fStoreType type : new fStoreType[] { fStoreType.SIMPLE1, fStoreType.JDBC, fStoreType.SPINDLE })
		{
			try
			{
				fStoreFactory.getInstance().createStore(new fStoreAttributes(type, new File(tmp.getRoot(), type.name()).getPath(), StoreTestEvent.FACTORY));
				fail(type + " built a store");
			}
			catch (IOException expected)
			{
			}
		}
	}

	@Test(timeout = 20000)
	public void expiredMixedEventsInSeveralBucketsAreAllPurgedInOnePass() throws Exception
	{
		fStore store = fStoreFactory.getInstance().createStore(
				new fStoreAttributes(fStoreType.MIXED, new File(tmp.getRoot(), "mixed").getPath(), StoreTestEvent.FACTORY));
		for (int i = 0; i < 4; i++)
		{
			store.addEvent(new StoreTestEvent(store.allocateEventKey(), "e" + i, i % 2 == 0, 0));
		}
		fMixedEventManager mgr = (fMixedEventManager) store.getEventStore();
		fMixedEventTTLManager ttl = new fMixedEventTTLManager(mgr, 10);
		while (fTimer.getTicks() < 200)
		{
			Thread.sleep(10);
		}
		for (int i = 0; i < 4; i++)
		{
			fMixedEventHolder holder = (fMixedEventHolder) mgr.getIndex().elementAt(i);
			// each event expired in the past, each in its own 10 ms bucket
			holder.setTTL(1 + 20 * i);
			ttl.add(holder);
		}
		List<Long> expired = new ArrayList<Long>();
		assertEquals(-1, ttl.maintainStore(expired));
		assertEquals(4, expired.size());
		assertEquals(0, store.getNumberOfEvents());
		store.close();
	}

	@Test(timeout = 30000)
	public void maintenanceWhoseRenameFailsStillReadsTheCopiedEvents() throws Exception
	{
		// the application goes on after a failed file operation instead of exiting
		fBaseApplication app = fBaseApplication.getApplication();
		app.setExitOnIOErrors(false);
		app.setFileRetryCount(1);
		try
		{
			for (fStoreType type : new fStoreType[] { fStoreType.PERSISTENT, fStoreType.MIXED })
			{
				fStore store = fStoreFactory.getInstance().createStore(
						new fStoreAttributes(type, new File(tmp.getRoot(), type.name()).getPath(), StoreTestEvent.FACTORY));
				for (String text : new String[] { "a", "b", "c" })
				{
					store.addEvent(new StoreTestEvent(store.allocateEventKey(), text, true, 0));
				}
				store.removeEvent(0);
				// a folder that is not empty holds the new name, so the compacted file cannot take it
				String moved = new File(tmp.getRoot(), type + "-moved").getPath();
				assertTrue(new File(moved + ".mem", "x").mkdirs());
				store.renameStore(moved);
				assertEquals(type.name(), "b", ((StoreTestEvent) store.getEvent(1)).getText());
				assertEquals(type.name(), "c", ((StoreTestEvent) store.getEvent(2)).getText());
				store.close();
			}
		}
		finally
		{
			app.setExitOnIOErrors(true);
			app.setFileRetryCount(10);
		}
	}
}
