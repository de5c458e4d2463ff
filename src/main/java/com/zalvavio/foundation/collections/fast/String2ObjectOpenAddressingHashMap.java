package com.zalvavio.foundation.collections.fast;

import java.util.HashMap;

/**
 * Map keyed by a String. Callers lock it themselves.
 */
public class String2ObjectOpenAddressingHashMap<V> extends HashMap<String, V>
{
}
