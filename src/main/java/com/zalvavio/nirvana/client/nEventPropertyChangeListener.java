/*
 * Callback that nEventProperties invokes when one of its keys is put or removed.
 */
package com.zalvavio.nirvana.client;

interface nEventPropertyChangeListener
{
		/**
		 * Called before the value is stored; oldvalue is the dictionary's unconverted prior entry
		 * for key.
		 */
		void added(String key, Object o,Object oldvalue);

		/**
		 * Called after the key has been removed from the dictionary.
		 */
		void deleted(String key);
}
