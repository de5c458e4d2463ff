package com.zalvavio.foundation.persist;

/**
 * Told each time an event manager adds or removes an event.
 */
public interface fStoreMonitor
{
	void eventAdded();

	/**
	 * fStoreTaskManager implements this as a no-op; only additions reach its tasks.
	 */
	void eventRemoved();
}
