package com.zalvavio.foundation.collections;

import java.util.Iterator;

/**
 * Iterator implementation over the SortedVecotr.
 */
public class SortedVectorIterator implements Iterator<SortedObject>
{
    private final SortedVector myVector;
    /**
     * Index of the element the next call to next returns; starts at the first element.
     */
    private int myIndex = 0;

    /**
     * Constructor - store the vector to iterate
     * 
     * @param vector to iterate
     */
    public SortedVectorIterator(SortedVector vector)
    {
        myVector = vector;
    }

    /**
     * Does the vector have any more values
     * 
     * @return true if there is more objects in the vector
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        // Size is read on every call, so elements added or removed during iteration shift what is
        // visited.
        return myIndex < myVector.size();
    }

    /**
     * Retrieve the next value from the iterator
     * 
     * @return next value
     * 
     * @see java.util.Iterator#next()
     */
    public SortedObject next()
    {
        // No hasNext check here; stepping past the end fails in the vector's elementAt.
        SortedObject c = myVector.elementAt(myIndex);
        myIndex++;
        return c;
    }

    /**
     * Removes the current element at the internal index
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        myVector.remove(myIndex - 1);
        myIndex--;
    }
}
