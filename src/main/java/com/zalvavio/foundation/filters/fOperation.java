package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/** 
 * Used by filter operations (+, - etc) to retrieve values. Implement this to
 * define your own custom operations and use against a [key,value] pair within a 
 * sent message
 */
public interface fOperation
{
	/**
	 * Returns the value for this operation
	 * @param key The channel name
	 * @param dictionary The <code>fDictionary</code> providing the pairs
	 * @param data The message data
	 * @return The value for this operation
	 */
	public Object getValue(String key, fEventDictionary dictionary, byte[] data);
}
