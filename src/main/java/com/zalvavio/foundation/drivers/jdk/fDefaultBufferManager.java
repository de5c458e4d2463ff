/*
 * Implements fBufferManagement without any pooling: allocate returns null, release and both
 * setters do nothing, and the size and both counters always report zero.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Default buffer manager which performs no buffer management
 *
 */
public class fDefaultBufferManager implements fBufferManagement
{
    public int getBufferSize()
    {
        return 0;
    }

    public ByteBuffer allocate()
    {
        return null;
    }

    /**
     * A released buffer is dropped, not kept for reuse.
     */
    public void release(ByteBuffer b)
    {
    }

    public long buffersCreated()
    {
        return 0;
    }

    public long buffersReused()
    {
        return 0;
    }

    public void setBufferCount(int count)
    {
    }

	public void close() {
	}

	public void setBufferSize(int bufferSize) {
		
	}
}
