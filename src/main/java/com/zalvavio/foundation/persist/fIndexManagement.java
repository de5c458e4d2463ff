package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told by an event manager of each event it stores and removes.
 */
public interface fIndexManagement
{
	void add(fEventManager mgr, fBaseEvent event);

	void del(fEventManager mgr, fBaseEvent event);

	void destroy();

	/**
	 * True when del wants the removed event itself, so the manager reads it back before purging.
	 */
	boolean hasInterest();
}
