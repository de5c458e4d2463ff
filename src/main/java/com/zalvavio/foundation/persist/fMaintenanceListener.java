package com.zalvavio.foundation.persist;

/**
 * Told how far a store maintenance has got.
 */
public interface fMaintenanceListener
{
	void status(fEventManager mgr, int count);
}
