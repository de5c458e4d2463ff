package com.zalvavio.foundation.concurrent;

/**
 * The Queue interface for simple concurrent queues.
 * 
 * @param <T> the element type
 */
public interface Queue<T>
{
    /**
     * @return the current size
     */
    public int size();
    /**
     * closes this queue
     */
    public void close();
    /**
     * Add this object to the queue.
     * 
     * @param element The element to add
     */
    public void push(T element);
    /**
     * @return Pops one off the queue
     */
    public T pop();
}
