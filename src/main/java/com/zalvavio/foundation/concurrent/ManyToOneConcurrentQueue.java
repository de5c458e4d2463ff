package com.zalvavio.foundation.concurrent;

/**
 * Many to one concurrent linked queue.
 * 
 * 
 * @param <T>
 *            The type of event object for the queue
 */
public final class ManyToOneConcurrentQueue<T>
{
    private final java.util.concurrent.ConcurrentLinkedQueue<T> myQueue;

    /**
     * Constructor
     * 
     * @param initialCapacity
     *            not used, the queue is unbounded
     */
    @SuppressWarnings("unchecked")
    public ManyToOneConcurrentQueue(int initialCapacity)
    {
        this.myQueue = new java.util.concurrent.ConcurrentLinkedQueue<T>();

    }

    /**
     * return the size of the queue
     * 
     * @return the size
     */
    public int getCapacity()
    {
        // Returns the current element count, because the queue has no fixed capacity.
        // ConcurrentLinkedQueue.size() walks the whole list.
        return this.myQueue.size();
    }

    /**
     * @return the number of items in the queue
     */
    public int getSize()
    {
        return this.myQueue.size();
    }

    /**
     * Adds a item to the queue
     * 
     * @param e
     *            the item
     */
    public void put(T e)
    {
        // Dropped here because ConcurrentLinkedQueue.offer throws NullPointerException on null.
        if(e == null) return;
        this.myQueue.offer(e);
    }

    /**
     * Takes an item from the queue
     * 
     * @return the removed item
     */
    @SuppressWarnings("unchecked")
    public T take()
    {
        // Never blocks, and returns null when the queue is empty, exactly like takeNoWait.
        return this.myQueue.poll();
    }

    /**
     * Takes an item from the queue if its not empty, otherwise returns null
     * 
     * @return the removed item
     */
    @SuppressWarnings("unchecked")
    public T takeNoWait()
    {
        return this.myQueue.poll();
    }
}
