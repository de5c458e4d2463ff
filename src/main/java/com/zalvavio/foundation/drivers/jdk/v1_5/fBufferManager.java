/*
 * Pools ByteBuffers of one size in a locking circular queue so network code can reuse them. When
 * fNIOManager allows reuse, the constructor and setBufferSize preallocate bufferCount buffers,
 * heap or direct as fNIOManager chooses; allocate pops one or makes a new one on a miss, and
 * release clears a buffer and queues it again. Changing the size empties the pool, and buffers of
 * the old size are dropped when they are released.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.collections.fLockingCircularQueue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.fConstants;

import java.nio.ByteBuffer;

public class fBufferManager implements fBufferManagement
{
	private final fLockingCircularQueue<ByteBuffer> myQueue;
	/**
	 * myBufCreated counts only preallocated buffers, not the fresh ones allocate makes on a miss;
	 * myBufReused counts pool hits.
	 */
	private volatile long myBufCreated, myBufReused;
	private int myBufSize;
	private int myQueueSize;
	
	/** 
	 * Constructor for Class fBufferManager
	 *
	 */
	public fBufferManager()
	{
		this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
	}

	public fBufferManager(int bufferCount,int bufferSize)
	{
		//Queue capacity is twice the number of preallocated buffers
		myQueue = new fLockingCircularQueue<ByteBuffer>(bufferCount * 2);
		myQueueSize=bufferCount;
		myBufSize=bufferSize;
		
		myBufReused = 0;
		myBufCreated = 0;

		// With reuse disabled the queue starts empty, so allocate creates new buffers until
		// released ones are queued.
		if (fNIOManager.allowBufferReuse()  == false) 
			return;
		
		try 
		{
			for (int i = 0; i < myQueueSize ; i++) 
			{
				/* allocate buffers and place them into the queue */
				myQueue.put(allocateBuffer(bufferSize));
				myBufCreated++;
			}
		}
		catch (Throwable e)
		{
			//We will get an out of memory error here if the server isnt setup properly
			System.err.println("*****************************************************************************************************");
			System.err.println("Unable to allocate " + myQueueSize +" of network buffers of " + bufferSize +" bytes");
			System.err.println("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
			System.err.println("*****************************************************************************************************");
			
			fConstants.logger.info("*****************************************************************************************************");
			fConstants.logger.info("Unable to allocate " + myQueueSize +" of network buffers of " + bufferSize +" bytes");
			fConstants.logger.info("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
			fConstants.logger.info("*****************************************************************************************************");
			
			// Exits the whole JVM with status 2; since Throwable is caught, this happens for any
			// failure during preallocation, not just running out of memory.
			System.exit(2);
		}
		
	}

	public void close()
	{
		myQueue.reset();
	}

	public int getBufferSize()
	{
		return myBufSize;
	}
	
	public void setBufferCount(int count)
	{
		//Nothing to do
	}
	

	public ByteBuffer allocate()
	{
		ByteBuffer buf = myQueue.pop();
		if ( buf == null ) 
		{
			buf = allocateBuffer(myBufSize);
		}
		else {
			myBufReused++;
		}
		return buf;
	}
	
	public void release(ByteBuffer buf)
	{
		// Example: after setBufferSize(16384), a buffer allocated at 8192 fails this check and is
		// left to the garbage collector instead of going back into the pool.
		if (buf.capacity() != myBufSize) 
		{
			/* 
			 * Buffer size has changed since this was allocated 
			 * So we just throw it away and let GC get it
			 */
			return;
		}
		buf.clear();
		myQueue.put(buf);
	}

	public long buffersCreated()
	{
		return myBufCreated;
	}

	public long buffersReused()
	{
		return myBufReused;
	}
	
	public void setBufferSize(int size)
	{
		if (size == myBufSize)
			return;

		myBufSize = size;
		// The reset drops pooled buffers of the old size; buffers still in use are filtered out
		// later by the capacity check in release.
		myQueue.reset();
		
		if (fNIOManager.allowBufferReuse()  == false) 
		{
			return;
		}

		for (int i = 0; i < myQueueSize ; i++) 
		{
			/* allocate buffers and place them into the queue */
			ByteBuffer buf = allocateBuffer(myBufSize);
			buf.clear();
			myQueue.put(buf);
			myBufCreated++;
		}


	}
	
	private ByteBuffer allocateBuffer(int bufferSize)
	{
		if (fNIOManager.useDirectByteBuffers() )
		{
			return ByteBuffer.allocateDirect(bufferSize);
		}
		else
		{
			return ByteBuffer.allocate(bufferSize);
		}
	}

}
