package com.zalvavio.foundation.collections;

/**
 * Extension of the java.util.Vector class.
 */
public class Vector<E> extends java.util.Vector<E> implements fVector<E>
{
	private static final long serialVersionUID = 1L;

	/**
     * Default constructor
     */
    public Vector()
    {
    }

    /**
     * @param initialCapacity the initial capacity of the vector
     */
    public Vector(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Constructor - takes a copy of the vector that is passed in
     * 
     * @param vector bector to copy
     */
    public Vector(java.util.Vector<E> vector)
    {
        for (int x = 0; x < vector.size(); x++)
        {
            addElement(vector.elementAt(x));
        }
    }

    /**
     * Remove a specified block of elements
     * 
     * @param start offset
     * @param end offset
     */
    public void removeBlock(int start, int end)
    {
        // start and end are both inclusive and must lie in [0, size); otherwise nothing is removed
        // and no error is raised.
        if (((start < 0) || (start >= size())) || ((end < 0) || (end >= size())))
        {
            return;
        }
        // Example: 6 elements, removeBlock(1, 3): newEnd = 2, elements 4 and 5 move to 1 and 2,
        // and the count becomes 3.
        int newEnd = elementCount - (end + 1);
        System.arraycopy(elementData, end + 1, elementData, start, newEnd);
        elementCount = newEnd + start;

        // Clears the vacated tail so the vector no longer references removed elements.
        for (int x = newEnd + start; x < elementData.length; x++)
        {
            elementData[x] = null;
        }

        elementCount = newEnd + start;
    }

    /**
     * Extracts a block of objects from the vector
     * 
     * @param start offset
     * @param end offset
     * @return a block of objects from the vector
     */
    public Object[] extractBlock(int start, int end)
    {
        Object[] r = null;
        // Out-of-range bounds return null rather than an empty array.
        if (((start < 0) || (start >= size())) || ((end < 0) || (end >= size())))
        {
            return r;
        }
        r = new Object[end - start + 1];
        // Copied before removeBlock shifts the tail over these slots.
        System.arraycopy(elementData, start, r, 0, r.length);
        removeBlock(start, end);
        return r;
    }
}
