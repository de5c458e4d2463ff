package com.zalvavio.foundation.collections;

/**
 * Queue class implementation. 
 *
 * @param <T> type of object stored in the queue
 */
public class Queue<T> implements fQueue<T>
{
	private fCircularBuffer myQueue;
	
	/**
	 * Constructor - Defaults queue to a size of 10
	 */
	public Queue()
	{
	    myQueue = new fCircularBuffer(10,false,true);
	}
	
	/**
	 * Constructor - Allows you to specify the size of the queue
	 * 
	 * @param initialCapacity the size of the queue
	 */
	public Queue(int initialCapacity)
	{
	    // initialCapacity is passed through unchecked; its valid range is decided by
	    // fCircularBuffer.
	    myQueue = new fCircularBuffer(initialCapacity,false,true);
	}
	
	/**
	 * Constructor - Creates a queue from a copy
	 * 
	 * @param Q the Queue to copy
	 */
	public Queue(Queue Q)
	{
	    myQueue = new fCircularBuffer(Q.myQueue);
	}
	
	/*
	 * (non-Javadoc)
	 * @see fQueue#put(java.lang.Object)
	 */
	public void put(T obj)
	{
	    myQueue.put(obj);
	}
	
	/*
	 * (non-Javadoc)
	 * @see fQueue#pop()
	 */
	public T pop()
	{
	    // The cast to T is unchecked and erased, so a wrong element type only fails where the
	    // caller uses the result.
	    return (T) myQueue.get();
	}
	
	/*
	 * (non-Javadoc)
	 * @see fQueue#top()
	 */
	public T top()
	{
	    return (T) myQueue.look();
	}
	
	/*
	 * (non-Javadoc)
	 * @see fQueue#size()
	 */
	public int size()
	{
	    return myQueue.size();
	}
}
