package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told by one file of a multi-file store as it purges each event.
 */
public interface fMultiFileStoreDeleteListener
{
	/**
	 * True when purgingEvent wants the event itself, so the store reads it back first.
	 */
	boolean hasInterest();

	/**
	 * @param checkKey false when a management task (capacity, TTL) purges the event
	 */
	void purgingEvent(long key, fBaseEvent evt, boolean checkKey);
}
