package com.zalvavio.foundation.collections;

import java.io.Serializable;

/**
 * Implements a Hashtable containing entries.
 */
public class Hashtable<K, V> extends java.util.Hashtable<K, V> implements Serializable
{   
	/**
	 * A fixed serial version keeps the serialized form readable across recompiles.
	 */
	private static final long serialVersionUID = 1L;

}
