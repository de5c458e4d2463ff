package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.system.memory.MappedOutputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageFileAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;

import java.io.IOException;

/**
 * The paged store: events are kept in pages of a memory mapped file, &lt;name&gt;.mem, each event
 * in a chain of pages of PAGE_SIZE bytes. The file starts at INITIAL_SIZE bytes and grows as pages
 * are needed.
 */
public class fMemoryMappedManager extends fMappedManager
{
	private static final int PAGE_SIZE = 4096;
	private static final int INITIAL_SIZE = 1024 * 1024;

	/**
	 * Every store setting is passed on unchanged. This class only fixes the layout: 4096-byte
	 * pages and a file that starts at 1024 * 1024 = 1,048,576 bytes, which is 256 pages.
	 */
	public fMemoryMappedManager(fStoreAttributes attributes) throws Exception
	{
		super(attributes.getFileName(), attributes.getEventFactory(), attributes.getIndexManagement(),
				attributes.getInitialID(), attributes.getTtl(), attributes.getCapacity(), PAGE_SIZE, INITIAL_SIZE);
	}

	@Override
	public fMemoryAllocator createAllocator(String aFileName, int init, int expandBy) throws Exception
	{
		return new fMemoryPageFileAllocator(aFileName, init, expandBy);
	}

	@Override
	public PagedOutputStream createOutputStream(fMemoryPageManager aMgr) throws IOException
	{
		return new MappedOutputStream(aMgr);
	}

	/**
	 * Events are read back from the mapped file rather than held on the heap.
	 */
	public boolean supportMemory()
	{
		return false;
	}

	/**
	 * Together with supportMemory returning false, this marks the store as disk-backed only.
	 */
	public boolean supportDisk()
	{
		return true;
	}
}
