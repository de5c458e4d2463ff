package com.zalvavio.foundation.collections;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The VectorEnumeration object will simply provide a simple enumeration
 * of any object that implements the fVector interface.
 *
 */
public class fVectorEnumeration<E> implements Enumeration<E>
{
    private final fVector<E> myVector;
    private int count=0;
    
    /**
     * Create an Enumeration of a fVector type object
     * @param aVector The fVector to enumerate
     */
    public fVectorEnumeration(fVector<E> aVector)
    {
        myVector=aVector;
    }
    
    /**
     * Return whether this fVectorEnumeration contains more elements
     * @return boolean true if contains more elements
     */
    @Override
    public boolean hasMoreElements()
    {
        // Read without holding the lock, so the answer can change before nextElement is called.
        return count < myVector.size();
    }

    /**
     * Retrieve the next element from this fVectorEnumeration
     * @return the next element
     */
    @Override
    public E nextElement() {
        // Locks the vector object itself; this only excludes writers that also synchronize on the
        // same vector.
        synchronized (myVector)
        {
            if (count < myVector.size()) 
            {
                E result = (myVector).elementAt(count);
                // The position is a plain index, so removals from the vector during enumeration
                // skip elements and insertions repeat them.
                count += 1;
                return result;
            }
        }
        throw new NoSuchElementException("Vector Enumeration");
    }

}
