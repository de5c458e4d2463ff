package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/**
 * Told of the events a multi-file store adds and removes.
 */
public interface fMultiFileStoreListener
{
	/**
	 * Called with a holder for the key of each event added.
	 */
	void addEvent(fBaseEventHolder event);

	/**
	 * Called with the key of each event purged.
	 */
	void delEvent(long eid);
}
