/*
 * Walks the set bits of one page in ascending order. Each call to next asks the page for the first
 * set bit above the last value returned. A count of set bits taken when the iterator is created
 * decides hasNext.
 */
package com.zalvavio.foundation.persist.bitset;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class fMappedBitSetIterator implements Iterator<Long>
{
    private final fMappedBitSet current;
    private long currentValue;
    private int count;

    protected fMappedBitSetIterator(fMappedBitSet aCurrent)
    {
        current = aCurrent;
        // This is a snapshot: bits set or cleared in the page after this point do not change
        // hasNext.
        count = current.bitSetCount();
        currentValue = -1;
    }

    @Override
    public boolean hasNext()
    {
        return (count != 0) ? true : false;
    }

    @Override
    public Long next()
    {
        // Starting from -1, nextSet returns the page's first set bit; later calls return the next
        // bit above the value previously returned.
        currentValue = current.nextSet(currentValue);
        if (currentValue != -1)
        {
            count--;
            return currentValue;
        }
        throw new NoSuchElementException("Reached end of iterator");
    }

    @Override
    public void remove()
    {
        if (currentValue != -1)
        {
            // Removing the same value twice throws, because the second call finds the bit already
            // clear.
            if (current.isSet(currentValue))
            {
                current.clear(currentValue);
            }
            else
            {
                throw new IllegalStateException("Element has already been cleared");
            }
        }
        else
        {
            throw new IllegalStateException(
                    "No element to remove, since either next() has not been called or there are no more elements in the iterator");
        }
    }
}
