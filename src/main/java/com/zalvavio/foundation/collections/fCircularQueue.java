package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.utils.fUtilities;

/**
 * A Circular Queue implementation that is very useful for classes that
 * implement circular buffers.<br>
 * <br>
 * This Queue implementation is implemented using a fixed size and supports
 * Overwriting to support Buffer semantics.<br>
 * <br>
 * @see fCircularBuffer
 */
public class fCircularQueue<T> implements fQueue<T>
{
    /**
     * Length is always a power of two so an index can be reduced with myMask; for example length
     * 16 gives mask 15 and index 37 maps to slot 5.
     */
    private Object[] myBuffer;
    /**
     * myStartIdx and myEndIdx only grow; size is their difference and slots come from masking, so
     * no wrap handling is needed.
     */
    private long myEndIdx;
    private long myStartIdx;
    private int myMask;
    private boolean allowOverwrite;
    private boolean allowAutoResize;

    /**
     * Construct a new CircularQueue of a specific size
     * @param aSize The size of the Queue
     */
    public fCircularQueue(int aSize)
    {
        this(aSize, true);
    }
    /**
     * Construct a new CircularQueue of a specific size
     * @param aSize The size of the Queue
     * @param allowOverwrite allows the buffer to overwrite itself if full
     */
    public fCircularQueue(int aSize, boolean allowOverwrite)
    {
        this(aSize, allowOverwrite, false);
    }
    /**
     * Construct a new CircularQueue of a specific size
     * @param aSize The size of the Queue
     * @param allowOverwrite allows the buffer to overwrite itself if full
     * @param allowAutoResize allows the buffer to automagically resize itself it full and overWrite otherwise
     */
    public fCircularQueue(int aSize, boolean allowOverwrite, boolean allowAutoResize)
    {
        // A request for 10 becomes a buffer of 16, so capacity can exceed aSize.
        myBuffer = new Object[fUtilities.findNextPowerOfTwo(aSize)];
        this.allowOverwrite = allowOverwrite;
        this.allowAutoResize = allowAutoResize;
        myMask = myBuffer.length - 1;
        reset();
    }
    /**
     * Create a copy of a CircularQueue implementation
     * @param aMap the Queue to copy
     */
    public fCircularQueue(fCircularQueue aMap)
    {
        // allowAutoResize is not copied, so a copy never grows on its own.
        myBuffer = new Object[aMap.myBuffer.length];
        this.myEndIdx = aMap.myEndIdx;
        this.myStartIdx = aMap.myStartIdx;
        this.allowOverwrite = aMap.allowOverwrite;
        myMask = myBuffer.length - 1;
        System.arraycopy(aMap.myBuffer, 0, myBuffer, 0, myBuffer.length);
    }
    /**
     * Resize the buffer to the requested size
     * @param aNewSize The size to resize this buffer to
     */
    public void resize(int aNewSize)
    {
        // The temporary queue allows overwrite, so if aNewSize is smaller than the current size
        // the oldest elements are lost.
        fCircularQueue tmpQ = new fCircularQueue(aNewSize);
        try
        {
            while (myEndIdx != myStartIdx)
            {
                // Draining with get() empties this queue; if an exception stops the loop, the
                // elements already moved are gone from this queue.
                tmpQ.put(get());
            }
            myBuffer = tmpQ.myBuffer;
            myEndIdx = tmpQ.myEndIdx;
            myStartIdx = tmpQ.myStartIdx;
            myMask = myBuffer.length - 1;
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void put(T aValue)
    {
        // Null is ignored because a null slot marks the slot as free.
        if (aValue == null)
        {
            return;
        }
        int pos = (int) (myEndIdx & myMask);
        // A used slot at the end index means the queue is full; growth happens only when overwrite
        // is off, doubling the capacity.
        if ((myBuffer[pos] != null && allowAutoResize && !allowOverwrite))
        {
            resize(myBuffer.length * 2);
            // The slot is recomputed because resize rebuilds the buffer with the indices starting
            // at zero.
            pos = (int) (myEndIdx & myMask);
        }
        if (myBuffer[pos] != null)
        {
            if (!allowOverwrite)
            {
                throw new Error("Overwrite disabled");
            }
            // Equal indices with a used slot arise when resize is asked for a size smaller than
            // the current size, so the start index moves twice to keep it ahead of the overwritten
            // element.
            if (myEndIdx == myStartIdx)
            {
                myBuffer[pos] = null;
                myStartIdx++;
            }
            // Overwriting drops the oldest element, so the start index advances and the size stays
            // at capacity.
            myStartIdx++;
        }
        myBuffer[pos] = aValue;
        myEndIdx++;
    }

    @Override
    public T pop()
    {
        return get();
    }

    @Override
    public T top()
    {
        return look();
    }

    /**
     * Returns Boolean indicating if an old element would be overwritten on the next insert
     * @return boolean true if about to overwrite, otherwise false
     */
    public boolean wouldOverwrite()
    {
        return myBuffer[(int) (myEndIdx & myMask)] != null;
    }

    /**
     * Returns the length of the Queue
     * @return int Queue length
     */
    public int length()
    {
        return myBuffer.length;
    }
    
    /**
     * Returns the size of this Queue
     * @return int the current size of this buffer
     */
    @Override
    public int size()
    {
        // The cast to int is exact because the difference never exceeds the buffer length.
        return (int) (myEndIdx - myStartIdx);
    }

    /**
     * Returns an element without removing it from the Queue
     * @return the first element of the Queue
     */
    public T look()
    {
        return (T) myBuffer[(int) (myStartIdx & myMask)];
    }
    /**
     * Returns an element and removes it from the Queue,and moves the Queue on one element
     * @return the first element of the Queue
     */
    public T get()
    {
        // An empty slot means an empty queue, so null is returned and myStartIdx does not move.
        int endIdx = (int) myStartIdx & myMask;
        Object tmp = null;
        if (myBuffer[endIdx] != null)
        {
            tmp = myBuffer[endIdx];
            myBuffer[endIdx] = null;
            myStartIdx++;

        }
        return (T) tmp;
    }
    /**
     * Resets the Queue to an empty state
     */
    public void reset()
    {
        for (int i = 0; i < myBuffer.length; i++)
        {
            myBuffer[i] = null;
        }
        myEndIdx = myStartIdx = 0;
    }
    /**
     * Find out if this Queue contains an item
     * @param aData the data item to search for
     * @return boolean true if item is found, otherwise false
     */
    public boolean contains(T aData)
    {
        // Scans every slot, not only live ones, and compares by reference, so an equal but
        // distinct object is not found.
        for (Object tmp : myBuffer)
        {
            if (tmp == aData)
                return true;
        }
        return false;
    }
    /**
     * Retrieves an Object at a known location within the Queue, but does not remove it from the Queue
     * @param aPosition the position within the Queue to retrieve
     * @return The object that is located at aPosition within the Queue, null if out of range
     */
    public Object look(int aPosition)
    {
        // Positions beyond the live elements but within the capacity return whatever the slot
        // holds, usually null.
        if (aPosition >= myBuffer.length)
            return null;
        // With a power-of-two length, % wraps the same way the mask would; start slot 14 in a
        // buffer of 16 with position 3 gives index 1.
        int idx = (((int) (myStartIdx & myMask)) + aPosition) % myBuffer.length;
        return myBuffer[idx];
    }
}
