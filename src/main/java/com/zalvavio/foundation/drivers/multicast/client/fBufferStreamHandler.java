/*
 * Consumer fed buffers in id order, also told of backlog overruns.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fBuffer;

public interface fBufferStreamHandler
{
	public void bufferOverRun();

	public void push(fBuffer aBuffer);

	public int getBufferSize();
}
