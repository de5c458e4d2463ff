/*
 * Declares a ByteBuffer pool contract: allocate and release buffers, set size and count, read
 * created and reused counters, and close.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Provides interface for the Buffer Managers
 */
public interface fBufferManagement
{
    int getBufferSize();
    ByteBuffer allocate();
    void release(ByteBuffer b); 
    long buffersCreated();
    long buffersReused();
    void setBufferCount(int count);

	void setBufferSize(int bufferSize);

	void close();
}
