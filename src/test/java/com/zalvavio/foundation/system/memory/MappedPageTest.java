/*
 * Tests paged memory in four ways. A persistent store with caching on must drop its reported
 * memory when fMemoryManager asks its users to release, while its event stays readable.
 * File-backed page allocators, plain and windowed, must keep records written through plain and
 * buffered mapped output streams after the file is closed and reopened. Numbers written across
 * page ends must read back in order, and a page swapped out and in repeatedly must stay counted as
 * one allocation. Each record is ended with getRecord and read through
 * MappedInputStream.setRecord.
 */
package com.zalvavio.foundation.system.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.StoreTestEvent;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.store.fStoreFactory;
import com.zalvavio.foundation.store.fStoreType;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The memory manager and its users; mapped page allocators with the mapped streams.
 */
public class MappedPageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void memoryManagerHasItsUsersReleaseWhatTheyReport() throws Exception
	{
		fStoreAttributes attr = new fStoreAttributes(fStoreType.PERSISTENT, new File(tmp.getRoot(), "cached").getPath(), StoreTestEvent.FACTORY);
		attr.setAllowCaching(true);
		fStore store = fStoreFactory.getInstance().createStore(attr);
		store.addEvent(new StoreTestEvent(store.allocateEventKey(), "cached in memory", true, 0));
		fEventManager user = store.getEventStore();
		// With caching allowed, adding an event makes the store report memory in use.
		assertTrue(user.getMemoryUsage() > 0);
		long end = System.currentTimeMillis() + 10000;
		while (user.getMemoryUsage() > 0 && System.currentTimeMillis() < end)
		{
			// Long.MAX_VALUE asks users to release as much as they can. The call is repeated every
			// 150 ms, for up to 10 seconds, until usage reaches 0.
			fMemoryManager.getInstance().callMemoryUsers(Long.MAX_VALUE, true);
			Thread.sleep(150);
		}
		assertEquals(0, user.getMemoryUsage());
		// After its cached copy is released, the event must still be readable from the store.
		assertEquals("cached in memory", ((StoreTestEvent) store.getEvent(0)).getText());
		store.close();
	}

	private static byte[] record(int n, int size)
	{
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
		{
			// The bytes depend on n so each record differs: n = 1 gives 1, 32, 63, and so on,
			// wrapped to a byte.
			b[i] = (byte) (i * 31 + n);
		}
		return b;
	}

	/** Writes three records, one nearly a page long and one longer than a page, reopens the file and reads them back. */
	private void writeReopenRead(String name, boolean buffered, boolean window) throws Exception
	{
		String file = new File(tmp.getRoot(), name).getPath();
		// The sizes are chosen against the 1024 passed to the allocator: a small record, one just
		// under that length, and one spanning several pages.
		int[] sizes = { 10, 1000, 5000 };
		// Pass 0 writes and syncs. Pass 1 builds a fresh allocator on the same file and reads,
		// with the manager closed between passes.
		for (int pass = 0; pass < 2; pass++)
		{
			fMemoryAllocator allocator = window ? new fMemoryPageWindowFileAllocator(file, 1024, 16 * 1024, 64 * 1024)
					: new fMemoryPageFileAllocator(file, 1024, 64 * 1024);
			fMemoryPageManager manager = new fMemoryPageManager(allocator);
			if (pass == 0)
			{
				PagedOutputStream out = buffered ? new BufferedMappedOutputStream(manager) : new MappedOutputStream(manager);
				for (int n = 0; n < sizes.length; n++)
				{
					out.writeInt(n);
					out.writeString("record " + n);
					out.writeByteArray(record(n, sizes[n]));
					// Each getRecord call ends one record, and pass 1 expects getRecords to yield
					// one entry per call.
					out.getRecord();
				}
				manager.sync();
			}
			else
			{
				MappedInputStream in = new MappedInputStream();
				int found = 0;
				for (Iterator<fPage> it = manager.getRecords(); it.hasNext(); found++)
				{
					in.setRecord(it.next());
					// The expected text and size are chosen by the n stored in the record itself,
					// so the check does not depend on the order getRecords returns.
					int n = in.readInt();
					assertEquals(name, "record " + n, in.readString());
					assertArrayEquals(name, record(n, sizes[n]), in.readByteArray());
				}
				assertEquals(name, sizes.length, found);
			}
			manager.close();
		}
	}

	@Test(timeout = 20000)
	public void mappedAllocatorsAndStreamsWriteAndReadBackAfterReopen() throws Exception
	{
		writeReopenRead("plain", false, false);
		writeReopenRead("buffered", true, false);
		writeReopenRead("window", false, true);
	}

	/** Numbers written across page ends, some starting exactly at a new page, read back in the same order. */
	@Test(timeout = 20000)
	public void numbersAtPageEndsReadBack() throws Exception
	{
		for (int pass = 0; pass < 2; pass++)
		{
			fMemoryPageManager manager = new fMemoryPageManager(new fMemoryPageFileAllocator(new File(tmp.getRoot(), "numbers" + pass).getPath(), 1024, 64 * 1024));
			PagedOutputStream out = pass == 0 ? new BufferedMappedOutputStream(manager) : new MappedOutputStream(manager);
			// The leading byte shifts every later group of 13 bytes (int, long, byte). In all, 500
			// × 13 + 1 = 6501 bytes cross several page ends.
			out.writeByte((byte) 1);
			for (int i = 0; i < 500; i++)
			{
				out.writeInt(i);
				out.writeLong(i * 1000003L);
				out.writeByte((byte) i);
			}
			MappedInputStream in = new MappedInputStream();
			// The record is read straight from the live manager, without reopening the file.
			in.setRecord(out.getRecord());
			assertEquals(1, in.readByte());
			for (int i = 0; i < 500; i++)
			{
				assertEquals(i, in.readInt());
				assertEquals(i * 1000003L, in.readLong());
				// read returns the byte unsigned, hence i & 0xff; for i = 300 the byte written and
				// read is 44.
				assertEquals(i & 0xff, in.read());
			}
			manager.close();
		}
	}

	@Test(timeout = 20000)
	public void filePageSwappedOutAndInStaysCounted() throws Exception
	{
		fMemoryPageFileAllocator allocator = new fMemoryPageFileAllocator(new File(tmp.getRoot(), "swap").getPath(), 1024, 64 * 1024);
		fPage page = allocator.allocate(1);
		for (int i = 0; i < 3; i++)
		{
			// Each of three out-and-in cycles must report success.
			assertTrue(page.swapOut());
			assertTrue(page.swapIn());
		}
		// Swapping must neither free the page nor allocate a new one, so the count stays at 1.
		assertEquals(1, allocator.allocated());
		allocator.close();
	}
}
