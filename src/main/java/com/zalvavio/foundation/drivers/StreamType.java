package com.zalvavio.foundation.drivers;

/**
 * The kinds of stream that RawStreamIdentifier can report.
 */
public enum StreamType
{
	/**
	 * Unknown raw stream type
	 */
	UNKNOWN,
	/**
	 * Raw native nirvana stream
	 */
	NIRVANA,
	/**
	 * Raw native Universal Messaging
	 */
	UNIVERSAL_MESSAGING,
	/**
	 * Raw native HTTP stream
	 */
	HTTP,
	/**
	 * Proprietary Interceptor stream
	 */
	INTERCEPTED;
}
