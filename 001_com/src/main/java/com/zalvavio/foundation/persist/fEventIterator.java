/*
 * Gives positional access to the events in a manager's sorted index: key lookup, event fetch and
 * nearest-key search. When the manager is a fMultiFileStoreManager, a listener adds and removes
 * holders in the held vector as the store changes. close() must be called to unregister that
 * listener.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/** This is a QuickFix wrapper for Event Searches via a fEventManager and its underlying index */
public class fEventIterator {
	private final SortedVector myVector;
	private final fEventManager mgr;
	private final StoreListener listener;
	
	public fEventIterator(fEventManager mgr) {
		this.mgr = mgr;
		this.myVector = this.mgr.getIndex();
		if (this.mgr instanceof fMultiFileStoreManager) {
			listener = new StoreListener();
			((fMultiFileStoreManager) this.mgr).addListener(listener);
		} else {
			listener = null;
		}
	}

	public int size() {
		// For a multi-file manager getSize() is called only for its effect; its result is
		// discarded. The count always comes from the held vector, or 0 if the index was null.
		if (mgr instanceof fMultiFileStoreManager) 
		{
			mgr.getSize();
		}
		return this.myVector!=null ? this.myVector.size() : 0; 
	}
	public long keyAt(int pos) 
	{
		return ((fBaseEventHolder)this.myVector.elementAt(pos)).getKey(); 
	}

	public fBaseEvent elementAt(int pos) 
	{
		final SortedObject sor = this.myVector.elementAt(pos);
		final long key = ((fBaseEventHolder)sor).getKey();
		fBaseEvent evt = ((fBaseEventHolder)sor).getEvent();
		// A holder without a cached event is loaded by key through the manager. The holder's event
		// is then set to null, so the iterator does not keep it in memory.
		if(evt == null){
			evt = mgr.getEvent(key);
			//any cached fBaseEvent is released right away (null)
			((fBaseEventHolder)sor).setEvent(null);
		}
		return evt;
	}

	public int indexOf(long eid )
	{
		try {
			// Returns the position findNextNearest gives for eid; any exception is logged and
			// becomes -1.
			return this.myVector.findNextNearest(eid);
		} catch (Exception ex) {
			fConstants.logger.error(ex);
		}
		return -1;
	}
	
	public void close() {
		if(listener != null && mgr instanceof fMultiFileStoreManager) {
			( (fMultiFileStoreManager) this.mgr).delListener(listener );
		}
	}
	
	private final class StoreListener implements fMultiFileStoreListener 
	{
		@Override
		public void addEvent(fBaseEventHolder holder) 
		{
			try 
			{
				// A failed add is only logged at debug level, so the vector may then lack that
				// holder.
				myVector.add(holder);
			} 
			catch (Exception ex) 
			{
				fConstants.logger.debug(ex);
			}
		}

		@Override
		public void delEvent(long key) 
		{
			myVector.remove(key);
		}
		
	}
}
