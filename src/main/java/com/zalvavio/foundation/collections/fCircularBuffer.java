package com.zalvavio.foundation.collections;

/**
 * A Circular Buffer implementation that uses the CircularQueue.<br>
 * <br>
 * This implementation has two different modes that control the behaviour when pop is called on an empty Buffer<br>
 * <ul><li>BLOCK Mode: Thread will block until items become available</li><li>YIELD Mode: Thread will YIELD until items become available</li></ul><br>
 * <br>
 * @see fQueue
 */
public class fCircularBuffer<T> extends fCircularQueue<T>
{
    /**
     * Passed as aPopMethod; pop() blocks in wait() for sBlock, and for any other value spins on
     * size() until an element arrives.
     */
    public final static int sBlock=0;
    public final static int sYield=1;

    /**
     * Set while a blocking pop() waits, so put() calls notifyAll() only when a waiter may be
     * present. Every waiter wakes and each one that still finds the buffer empty sets it again.
     */
    private boolean isWaiting;
    private int myPopMethod;

    /**
     * Create a new CircularBuffer
     * @param aSize the capacity to create the Buffer with
     */
    public fCircularBuffer(int aSize)
    {
        this(aSize, true, false, sBlock);
    }
    /**
     * Create a new CircularBuffer
     * @param aSize the capacity to create the Buffer with
     * @param allowOverwrite allows the buffer to overwrite itself if full
     */
    public fCircularBuffer(int aSize, boolean allowOverwrite)
    {
        this(aSize, allowOverwrite, false, sBlock);
    }
    /**
     * Create a new CircularBuffer
     * @param aSize the capacity to create the Buffer with
     * @param allowOverwrite allows the buffer to overwrite itself if full
     * @param allowAutoResize allows the buffer to automagically resize itself it full and overWrite otherwise
     */
    public fCircularBuffer(int aSize, boolean allowOverwrite, boolean allowAutoResize)
    {
        this(aSize, allowOverwrite, allowAutoResize, sBlock);
    }
    /**
     * Create a new CircularBuffer
     * @param aSize the capacity to create the Buffer with
     * @param allowOverwrite allows the buffer to overwrite itself if full
     * @param allowAutoResize allows the buffer to automagically resize itself it full and overWrite otherwise
     * @param aPopMethod the pop method to use, one of BLOCK or YIELD
     */
    public fCircularBuffer(int aSize, boolean allowOverwrite, boolean allowAutoResize,int aPopMethod)
    {
        super(aSize, allowOverwrite, allowAutoResize);
        myPopMethod=aPopMethod;
        isWaiting=false;
    }
    

    
    /**
     * Create a copy of a CircularQueue implementation
     * @param aMap The Buffer to copy
     */
    public fCircularBuffer(fCircularBuffer aMap)
    {
        // The pop method is not copied, so a copy always has myPopMethod 0, which equals sBlock.
        super(aMap);      
    }

    /**
     * Resize the buffer to the requested size
     * @param aNewSize The size to resize this buffer to
     */
    public synchronized void resize(int aNewSize)
    {
        super.resize(aNewSize);
    }
    /**
     * Put an object into the CircularBuffer
     * @param aValue The element to put into the Queue
     */
    public synchronized void put(T aValue)
    {
        // The base put() drops a null value, but the notifyAll below still runs and wakes the
        // waiters, which find the buffer empty and wait again.
        super.put(aValue);
        if (isWaiting)
        {
            notifyAll();
        }
    }
    /**
     * Returns Boolean indicating if an old element would be overwritten on the next insert
     * @return boolean true if about to overwrite, otherwise false
     */
    public synchronized boolean wouldOverwrite()
    {
        return super.wouldOverwrite();
    }

    /**
     * Returns an element without removing it from the Queue
     * @return the first element of the Queue
     */
    public synchronized T look()
    {
        return super.look();
    }

    /**
     * Returns an element and removes it from the Queue, does not block if no elements are found
     * @return the first element of the Queue (may be null)
     */
    public synchronized T get()
    {
        return super.get();
    }

    /**
     * Returns an object, waiting if the Buffer is empty.
     * @return the first element of the buffer
     */
    public T pop()
    {
        if (myPopMethod==sBlock)
        {
            synchronized(this)
            {
                // Checked in a loop, so a spurious wakeup or one from a null put waits again.
                while (size()==0)
                {
                    isWaiting=true;
                    // An interrupt is swallowed and the pop goes on to get(), which may return
                    // null.
                    try{wait();}catch (InterruptedException e){break;}
                    isWaiting=false;
                }
                return super.get();
            }
        }

        // must be YIELD method
        T element;
        do
        {
            while (size()==0)
            {
                if (myPopMethod==sYield)
                {
                    Thread.yield();
                }
            }
            // Between the size check and this get another consumer may take the element, in which
            // case get returns null and the pop waits again.
            synchronized(this)
            {
                element = super.get();
            }
        } while (element == null);
        return element;
    }

    /**
     * Returns the size of the Buffer
     * @return int the size of the buffer
     */
    public synchronized int size()
    {
        return super.size();
    }
}
