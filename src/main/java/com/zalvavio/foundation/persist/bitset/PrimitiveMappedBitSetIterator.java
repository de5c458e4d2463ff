/*
 * Walks the set bits of a MappedBitSet from lowest to highest, giving each bit's index as a long,
 * and remove() clears that bit in the bit set itself. hasNext relies on the set-bit count taken at
 * construction, lowered once per next(), not on a fresh scan.
 */
package com.zalvavio.foundation.persist.bitset;

import java.util.NoSuchElementException;

public class PrimitiveMappedBitSetIterator implements PrimitiveLongIterator
{
    private final MappedBitSet current;
    /**
     * -1 before the first next() and after nextSet finds no further bit; remove() refuses to act
     * while it is -1.
     */
    private long currentValue;
    private int count;

    protected PrimitiveMappedBitSetIterator(MappedBitSet aCurrent)
    {
        current = aCurrent;
        count = current.bitSetCount();
        currentValue = -1;
    }

    @Override
    public boolean hasNext()
    {
        return count != 0;
    }

    @Override
    public long next()
    {
        // Moves forward from the last returned value, and from the first set bit while it is -1.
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
            // currentValue stays put after clearing, so this check makes a second remove() of the
            // same value fail.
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
