/*
 * Callbacks fired on the first sync and on each reset.
 */
package com.zalvavio.foundation.drivers.multicast.client;

public interface fBufferSynchronisation
{
	public void buffersInSync();

	public void reset();
}
