package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/** 
 * Base interface to use when filtering is desired with some objects that are not fEvent based
 */
public interface fFilterable
{
	/**
	 * The underlying Dictionary to use for a given fFilterable object
	 * @return The dictionary
	 */
	fEventDictionary getFilterableDictionary();
}
