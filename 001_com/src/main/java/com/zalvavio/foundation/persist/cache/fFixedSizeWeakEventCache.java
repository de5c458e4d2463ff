package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * In memory cache with a maximum size based on the number of elements stored. When the cache fills up, the
 * {@link TreeMap#firstEntry() first entry of TreeMap} (lowest key) is evicted from the underlying collection; the event
 * memory itself is managed by the GC and JVM options.
 *
 */
public class fFixedSizeWeakEventCache implements fEventCache {
    /*
     * The underlying collection holds no strong reference to the wrapped event, so get() may miss an event that was
     * already collected.
     */
	private final TreeMap<Long, WeakReference<WeakObjectReference>> myCache;
	/**
	 * Hit counter read without the lock, unlike the other getters.
	 */
	private CacheLinePadAtomicLong myCacheHits;
	private CacheLinePadAtomicLong myCacheMiss;
	private CacheLinePadAtomicLong myMemoryUsage;
	private final int myMaxSize;

	fFixedSizeWeakEventCache(int maxSize) {
		myMaxSize = maxSize;
		myCache = new TreeMap<Long,WeakReference<WeakObjectReference>>();
		myCacheHits = new CacheLinePadAtomicLong(0);
		myCacheMiss = new CacheLinePadAtomicLong(0);
		myMemoryUsage = new CacheLinePadAtomicLong(0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getCacheHits() {
		return myCacheHits.longValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized long getCacheMiss() {
		return myCacheMiss.longValue();
	}
	
	public synchronized long getMemoryUsage() {
		return myMemoryUsage.longValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int size() {
		return myCache.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isEmpty() {
		return myCache.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean containsKey(long key) {
		return myCache.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized fBaseEvent get(long key) {
		fBaseEvent event = lookup(myCache.get(key));
		if (event != null) {
			myCacheHits.incrementAndGet();
		} else {
			myCacheMiss.incrementAndGet();
		}
		return event;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized fBaseEvent put(fBaseEvent event) {
		// The event is held only by the wrapper, and the wrapper only weakly, so both can be
		// collected once the caller drops the wrapper, which it never receives.
		WeakReference<WeakObjectReference> newValue = new WeakReference<WeakObjectReference>(new WeakObjectReference(event));
		myCache.put(event.getKey(), newValue);
		myMemoryUsage.addAndGet(event.getSize());
		// Evicts once size reaches the maximum, so at most maxSize - 1 entries remain.
		if(myCache.size() >= myMaxSize){
			// evict the entry with the lowest key
			fBaseEvent eventRef = lookup(myCache.remove(myCache.firstEntry().getKey()));
            if(eventRef != null){
                myMemoryUsage.addAndGet(-eventRef.getSize());
            }
		}
		return event;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public synchronized fBaseEvent remove(long key) {
		fBaseEvent event = null;
		WeakReference<WeakObjectReference> entry = myCache.remove(key);
		if(entry != null){
			WeakObjectReference wRef = entry.get();
			if(wRef != null){
				// Mark as removed so finalization does not remove the key again
				wRef.isRemoved = true;
				event = wRef.myEvent;
	            if(event != null){
	                myMemoryUsage.addAndGet(-event.getSize());
	            }
			}
		}
		return event;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public synchronized void clear() {
		myCache.clear();
		myMemoryUsage.set(0);
	}

	private fBaseEvent lookup(WeakReference<WeakObjectReference> entry){
		fBaseEvent event = null;
		if(entry != null){
			WeakObjectReference weakReference = entry.get();
			if(weakReference != null){
				event = weakReference.myEvent;
			}
		}
		return event;
	}

    /**
     * Inner class, so the finalizer can call the enclosing cache's remove().
     */
    private class WeakObjectReference {
		private fBaseEvent myEvent;
		private boolean isRemoved;
		WeakObjectReference(fBaseEvent event) {
			myEvent = event;
			isRemoved = false;
		}
		
		@Override
		public void finalize() throws Throwable {
			long eventKey = myEvent.getKey();
			myEvent = null;
            if (!isRemoved) {
                // Remove the element from the underlying collection if 'remove()' wasn't
                // invoked before this element is being collected by the JVM.
                remove(eventKey);
            }
			super.finalize();
		}
	}
}
