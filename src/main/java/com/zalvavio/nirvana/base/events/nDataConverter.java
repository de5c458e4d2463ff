/*
 * Converts a dictionary and produces a converter clone bound to a given event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;

public interface nDataConverter {

	public fEventDictionary getDictionary(fEventDictionary aDictionary);

	public nDataConverter getClone(nEvent anEvent);
}
