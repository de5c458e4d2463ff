package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/** 
 * Operation whose value is the current time in milliseconds.
 */
public class fTimeOperation implements fOperation
{
	/**
	 * {@inheritDoc}
	 */
	public Object getValue(String key, fEventDictionary dictionary, byte[] data)
	{
		// A new value is read on every call and ignores all arguments, so results change over
		// time.
		return System.currentTimeMillis();
	}
}
