package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told of the events an event manager adds and of the keys it removes.
 */
public interface fStoreChangeListener
{
	void add(fBaseEvent event);

	/**
	 * Receives only the key of the removed event, not the event itself.
	 */
	void del(long key);

	void delAll();
}
