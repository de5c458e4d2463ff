package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nPublished;

/**
 * Helper class to convert base-derived types to client-derived ones
 * 
 */
public class EventConverter {
	/**
	 * Converts a base nPublished object to a client nConsumeEvent object 
	 */
	public static nConsumeEvent nPublishedTonConsumeEvent(nPublished doc) {
		// Delegates all conversion to nConsumeEventConverter, so this method adds no null or type
		// handling of its own.
		return nConsumeEventConverter.nPublishedTonConsumeEvent(doc);
	}
}
