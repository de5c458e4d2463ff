package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fStoreChangeListener;
import com.zalvavio.foundation.store.fEventIndexManager;

/**
 * Feeds an index with the changes of its event store: each event added is passed on with whether
 * it matches the filter, each key removed is deleted from the index. It starts paused; while
 * paused it is not registered with the store and so misses what happens there.
 */
public class IndexChangeMonitor implements fStoreChangeListener
{
	private final fEventIndexManager myIndex;
	private final fEventManager myStore;
	private volatile fFilter myFilter;

	/**
	 * The monitor is not registered here; nothing reaches the index until resume is called.
	 */
	public IndexChangeMonitor(fEventIndexManager index, fEventManager store, fFilter filter)
	{
		myIndex = index;
		myStore = store;
		myFilter = filter;
	}

	public fFilter getFilter()
	{
		return myFilter;
	}

	public void setFilter(fFilter filter)
	{
		myFilter = filter;
	}

	public void pause()
	{
		myStore.delStoreListener(this);
	}

	public void resume()
	{
		myStore.addStoreListener(this);
	}

	public void close()
	{
		// Closing only unregisters; the index and store are left as they are.
		pause();
	}

	@Override
	public void add(fBaseEvent event)
	{
		// The volatile field is read once so the null check and isMatch use the same filter if
		// setFilter runs concurrently. A null filter matches every event.
		fFilter filter = myFilter;
		myIndex.eventAdded(event.getKey(), filter == null || filter.isMatch(event));
	}

	@Override
	public void del(long key)
	{
		myIndex.eventDeleted(key);
	}

	@Override
	public void delAll()
	{
		// A store-wide delete clears the whole index, not key by key.
		myIndex.clearAll();
	}
}
