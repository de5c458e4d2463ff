/*
 * Chains the per-page iterators of the queue's pages in list order, so values come out ascending
 * across pages.
 */
package com.zalvavio.foundation.persist.bitset;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class fLongOrderedQueueIterator implements Iterator<Long>
{
    private final Iterator<fMappedBitSet> mappedBitSetIterator;
    private Iterator<Long> currentItr;
    /**
     * Holds the last value returned, or -1 before the first call to next.
     */
    private long idx;

    public fLongOrderedQueueIterator(Iterator<fMappedBitSet> iterator)
    {
        mappedBitSetIterator = iterator;
        // An empty page list leaves currentItr null, and hasNext then answers false.
        if (mappedBitSetIterator.hasNext())
        {
            currentItr = mappedBitSetIterator.next().getIterator();
        }
        else
        {
            currentItr = null;
        }
        idx = -1;
    }

    @Override
    public boolean hasNext()
    {
        boolean ans = false;
        if (currentItr != null)
        {
            if (currentItr.hasNext())
            {
                ans = true;
            }
            else
            {
                // When the current page is exhausted, the iterator moves to the next page and asks
                // again, which skips any pages that have no bits.
                if (mappedBitSetIterator.hasNext())
                {
                    currentItr = mappedBitSetIterator.next().getIterator();
                    return hasNext();
                }
                else
                {
                    currentItr = null;
                }
            }
        }
        return ans;
    }

    @Override
    public Long next()
    {
        // Moves to the next page at most once. A following page with no bits makes the inner next
        // throw NoSuchElementException.
        if (!currentItr.hasNext())
        {
            if (mappedBitSetIterator.hasNext())
            {
                currentItr = mappedBitSetIterator.next().getIterator();
            }
            else
            {
                throw new NoSuchElementException("Reached end of iterator");
            }
        }

        idx = currentItr.next();

        return idx;
    }

    @Override
    public void remove()
    {
        // Clears the bit only in the current page; the queue's cached count changes only through
        // calcSize.
        if (idx != -1)
        {
            currentItr.remove();
        }
        else
        {
            throw new IllegalStateException(
                    "No element to remove, since either next() has not been called or there are no more elements in the iterator");
        }
    }
}
