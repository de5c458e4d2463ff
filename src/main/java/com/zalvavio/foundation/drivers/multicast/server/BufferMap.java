/*
 * Holds a bounded window of fBuffers in arrival order and finds one by offsetting from the first
 * buffer's id, so ids in the queue are expected to run consecutively; removeTo hands buffers below
 * a given id back to fBufferCacheManager for reuse.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.multicast.fBuffer;

public final class BufferMap 
{
	private final fCircularQueue<fBuffer> myBufferQueue;
	private long lastId;
	public BufferMap(int window, boolean overwrite)
	{
		myBufferQueue = new fCircularBuffer<fBuffer>(window, overwrite, true);
	}

	public void clear() 
	{
		myBufferQueue.reset();
	}

	public fBuffer get(long watermark) 
	{
		fBuffer f = getFirst();
		if (f != null)
		{
			// This is the position from the head: with a first id of 100 and a watermark of 103,
			// diff is 3 and look(3) returns the fourth buffer.
			int diff = (int)(watermark - f.getId());
			if (diff < 0)
			{
				return null;
			}
			return (fBuffer) myBufferQueue.look(diff);
		}
		return null;
	}

	public int size() 
	{
		return myBufferQueue.size();
	}

	public fBuffer removeFirst() 
	{
		return myBufferQueue.get();
	}

	public fBuffer getFirst() 
	{
		return myBufferQueue.look();
	}

	public void add(fBuffer buf) 
	{
		lastId = buf.getId();
		myBufferQueue.put(buf);
	}

	public void removeTo(long id) 
	{
		while(myBufferQueue.size() > 0 
				&& getFirst().getId() < id)
		{
			fBufferCacheManager.getInstance().deallocate(myBufferQueue.get());
		}
	}

	public long getLastId() 
	{
		return lastId;
	}

}
