package com.zalvavio.foundation.collections;

/**
 * This class in a thread-safe implementation of a Circular Queue. Please
 * see the fCircularBuffer for more information on Circular Queues.
 *
 */
public class fLockingCircularQueue<T> extends fCircularQueue<T>
{
    /**
     * Create a new Queue of the requested size
     * @param aSize the requested size
     */
    public fLockingCircularQueue(int aSize)
    {
        super(aSize);
    }
    /**
     * Construct a new CircularQueue of a specific size
     * @param aSize The size of the Queue
     * @param allowOverwrite allows the buffer to overwrite itself if full
     */
    public fLockingCircularQueue(int aSize, boolean allowOverwrite)
    {
        super(aSize, allowOverwrite);
    }
    


    /**
     * Construct a new CircularQueue of a specific size
     * @param aSize The size of the Queue
     * @param allowOverwrite allows the buffer to overwrite itself if full
     * @param allowAutoResize allows the buffer to automagically resize itself it full and overWrite otherwise
     */
    public fLockingCircularQueue(int aSize, boolean allowOverwrite, boolean allowAutoResize)
    {
        super(aSize, allowOverwrite, allowAutoResize);
    }
    

    /**
     * Create a copy of a CircularQueue implementation
     * @param aMap the Queue to copy
     */
    public fLockingCircularQueue(fCircularQueue aMap)
    {
        super(aMap);
    }

    /**
     * Resize the Queue to the requested size
     * @param aNewSize the size to resize this Queue to
     */
    @Override
    public synchronized void resize(int aNewSize)
    {
        super.resize(aNewSize);
    }

    /**
     * Put an event into the Queue
     * @param aData the object to put into the Queue
     */
    @Override
    public synchronized void put(T aData)
    {
        // Every public operation is synchronized on this queue so that a compound step such as put
        // with overwrite is atomic.
        super.put(aData);
    }
    
    /**
     * Pop an element off the Queue head, the first element added to the Queue. 
     * @return Object the first element
     */
    @Override
    public synchronized T pop()
    {
        // Takes the element without waiting: an empty queue returns null immediately.
        return super.get();
    }
    
    /**
     * Looks at the first element of the Queue without removing it
     * @return Object the first element
     */
    @Override
    public synchronized T top()
    {
        return super.look();
    }
    
    /**
     * Returns boolean indicating if an element would be overwritten on the next insert (if enabled)
     * @return boolean true if elements would be overwritten, otherwise false
     */
    @Override
    public synchronized boolean wouldOverwrite()
    {
        // Like every other check here, the answer can be stale once the lock is released, so
        // callers that act on it must hold the monitor themselves.
        return super.wouldOverwrite();
    }
    
    /**
     * Returns the length of the Queue
     * @return int The length of Queue
     */
    @Override
    public synchronized int length()
    {
        return super.length();
    }
    
    /**
     * Returns the size of the Queue
     * @return int The size of Queue
     */
    @Override
    public synchronized int size()
    {
        return super.size();
    }

    /**
     * Get an element without removing it from the Queue
     * @return Object the first element
     */
    @Override
    public synchronized T look()
    {
        return super.look();
    }

    /**
     * Get an element and step the Queue forward one place in the Queue
     * @return Object the first element of the Queue
     */
    @Override
    public synchronized T get()
    {
        return super.get();
    }

    /**
     * Reset the Queue to an empty state (the size of the Queue is unchanged)
     */
    @Override
    public synchronized void reset()
    {
        super.reset();
    }

    /**
     * Find out if an element exists on the Queue
     * @param aData the element to look for
     * @return boolean true if the element exists in the Queue, otherwise false
     */
    @Override
    public synchronized boolean contains(T aData)
    {
        // Only this one lookup is atomic; the result may no longer hold once the lock is released.
        return super.contains(aData);
    }

    /**
     * Look at an element within the Queue without removing it
     * @param aPosition the index to look for
     * @return Object the element at the position requested (may be null)
     */
    @Override
    public synchronized Object look(int aPosition)
    {
        // The fixed-position read is atomic, but positions can shift as soon as another thread
        // puts or gets.
        return super.look(aPosition);
    }
}
