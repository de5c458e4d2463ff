package com.zalvavio.foundation.collections;

/**
 * Interface that defines the pop contract for push-pop style Stack and Queue implementations.
 *
 */
public interface fPopStrategy<T> {

    /**
     * Returns an element from the queue.
     * The element will be removed.
     * Use {@link #top}
     * if you only want to peek the element.
     * @return the first element added to the queue
     */
    T pop();
    
    /**
     * Look at an element from the queue.
     * The element will not be removed.
     * Use {@link #pop}
     * to remove the top element.
     * @return the first element added to the queue
     */
    T top();
}
