package com.zalvavio.foundation.collections;

/**
 * Interface that defines the push contract for push-pop style Stack and Queue implementations.
 *
 */
public interface fPutStrategy<T>
{
    /**
     * Puts an element into the queue.
     * @param element the element to add to the queue
     */
    void put(T element);
}
