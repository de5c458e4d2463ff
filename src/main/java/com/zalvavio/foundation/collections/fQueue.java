package com.zalvavio.foundation.collections;

/**
 * The fQueue interface represents a push-pop style 
 * data collection such as a Stack / Queue.
 *
 */
public interface fQueue<T>
{
    /**
     * Puts an element into the queue.
     * @param element the element to add to the queue
     */
    void put(T element);

    /**
     * Returns and removes the first element of the queue.
     * @return the first element added to the queue
     */
    T pop();

    /**
     * Looks at the first element of the queue without removing it.
     * @return the first element added to the queue
     */
    T top();
    
    /**
     * Get the length of the queue
     * @return int The size of queue
     */
    int size();
}
