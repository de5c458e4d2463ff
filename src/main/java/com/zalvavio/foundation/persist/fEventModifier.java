package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Rewrites each event while a store maintenance copies it.
 */
public interface fEventModifier
{
	/**
	 * Returns the event that is copied in place of the one passed in.
	 */
	fBaseEvent modify(fBaseEvent event);
}
