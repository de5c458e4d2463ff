package com.zalvavio.foundation.collections;

/**
 * The fBitOffSet class implements a vector of bits that grows as needed. Each component of the bit set has a long value starting from the parameterized
 * offset. The bits of a fBitOffSet are decided by long values, and only values not below the offset can be assigned.
 */
public class fBitOffSet implements Cloneable
{
    /**
     * Each unit is one long: 2^6 = 64 bits per unit, so INDEXMASK is 63.
     */
    private static final int UNIT_ADDRESS_BIT_SIZE = 6;
    private static final int UNIT_SIZE_IN_BITS = (1 << UNIT_ADDRESS_BIT_SIZE);
    private static final int INDEXMASK = UNIT_SIZE_IN_BITS - 1;
    /**
     * Units at or above myUnitsInUse hold zero; updateCapacity, clone, hashCode and equals rely on
     * this.
     */
    private transient int myUnitsInUse = 0;
    private long[] myDataArray;
    /**
     * Bit values are stored relative to this: value v sits at index v - myOffset.
     */
    private long myOffset;
    private int mySize;

    /**
     * Constructs an offset bit set large enough to specifically handle bits with values between the size and offset
     * 
     * @param size number of bits
     * @param offset value of the first bit
     */
    public fBitOffSet(int size, long offset)
    {
        super();
        myOffset = offset;
        // Enough longs for size bits: size 100 gives (99 >> 6) + 1 = 2; size 0 gives -1 >> 6 = -1,
        // so an empty array. No unit is in use until set is called.
        myDataArray = new long[CalculateUnitIndex(size - 1) + 1];
        mySize = size;
    }

    /**
     * Constructs an offset bit set using the array provided as the backing data store
     * 
     * @param offSet value of the first bit
     * @param size number of bits
     * @param data backing data store
     */
    public fBitOffSet(long offSet, int size, long[] data)
    {
        super();
        myOffset = offSet;
        myDataArray = data;
        // The whole supplied array counts as in use and is kept, not copied, so getData returns
        // that same array.
        myUnitsInUse = myDataArray.length;
        mySize = size;
    }

    /**
     * @return the offset for this bitset
     */
    public long getOffset()
    {
        return myOffset;
    }

    /**
     * @return the raw data for this bit set
     */
    public final long[] getData()
    {
        return myDataArray;
    }

    /**
     * Returns the value of the bit with the specified index. The value is true if the bit with the index {@code bitOffset} is currently set; otherwise, the result is false.
     * 
     * @param bitOffset the bit index
     * @return the value of the bit with the specified index
     * @throws IndexOutOfBoundsException
     */
    public boolean get(long bitOffset)
    {
        int calculatedOffset = calcOffset(bitOffset);

        // Values below the offset give a negative index and are rejected.
        if (calculatedOffset < 0)
            throw new IndexOutOfBoundsException("Invalid bit index: " + Integer.toString(calculatedOffset));

        boolean result = false;
        int units = CalculateUnitIndex(calculatedOffset);
        // Bits in units not yet in use read as false rather than failing, so any value at or above
        // the offset can be read.
        if (units < myUnitsInUse)
        {
            result = (myDataArray[units] & CalculateBit(calculatedOffset)) != 0;
        }
        return result;
    }

    /**
     * Returns the "logical size" of this {@code offsetedBitSet}: the magnitude of the value of the highest bit set in this {@code offsetedBitSet} plus
     * one. Returns zero if and only if this {@code offsetedBitSet} is empty.
     * 
     * @return the logical size of this {@code offsetedBitSet}
     */
    public int length()
    {
        if (myUnitsInUse == 0)
        {
            return 0;
        }

        // Each unit below the top one counts 64 bits; the loop adds the position of the top unit's
        // highest set bit. Example: one unit holding 5, binary 101, gives 3. The result is
        // relative to the offset.
        int result = ((myUnitsInUse - 1) * UNIT_SIZE_IN_BITS);

        long aLong = myDataArray[myUnitsInUse - 1];
        while (aLong != 0)
        {
            aLong >>>= 1;
            result++;
        }
        return result;
    }

    /**
     * Sets the bit at the specified long offset to true;
     * 
     * @param bitOffset the bit index
     * @throws IndexOutOfBoundsException
     */
    public void set(long bitOffset)
    {
        int calculatedOffset = calcOffset(bitOffset);

        if (calculatedOffset < 0)
        {
            throw new IndexOutOfBoundsException("Invalid bit index: " + Integer.toString(calculatedOffset));
        }
        // Example: offset 1000, set(1130) gives index 130, unit 2, bit 2.
        int arrayIndex = CalculateUnitIndex(calculatedOffset);
        int unitsInUseRequired = arrayIndex + 1;
        if (myUnitsInUse > unitsInUseRequired)
        {
            myDataArray[arrayIndex] |= CalculateBit(calculatedOffset);
        }
        else
        {
            // Grows the array if needed and raises the units in use to cover this bit.
            updateCapacity(unitsInUseRequired);
            myDataArray[arrayIndex] |= CalculateBit(calculatedOffset);
            myUnitsInUse = unitsInUseRequired;
        }
    }

    /**
     * Sets the bit at the specified long offset to false;
     * 
     * @param bitOffset the bit index
     * @throws IndexOutOfBoundsException
     */
    public void clear(long bitOffset)
    {
        int calculatedOffset = calcOffset(bitOffset);
        if (calculatedOffset < 0)
        {
            throw new IndexOutOfBoundsException("Invalid bit index: " + Integer.toString(calculatedOffset));
        }
        int arrayIndex = CalculateUnitIndex(calculatedOffset);
        // A unit not in use has no bits set, so there is nothing to clear.
        if (arrayIndex >= myUnitsInUse)
        {
            return;
        }
        myDataArray[arrayIndex] &= (~CalculateBit(calculatedOffset));
        // If the top unit became zero, units in use shrink so length and equals ignore trailing
        // zero units.
        if (myDataArray[myUnitsInUse - 1] == 0)
        {
            recalculateUnitsUsed();
        }
    }

    /**
     * @param bitOffset
     * @return the converted bit offset
     */
    private int calcOffset(long bitOffset)
    {
        return (int) (bitOffset - myOffset);
    }

    /**
     * Given a bit index return unit index containing it.
     * 
     * @param bitIndex the bit
     * @return return unit index containing it
     */
    private static int CalculateUnitIndex(int bitIndex)
    {
        return bitIndex >> UNIT_ADDRESS_BIT_SIZE;
    }

    /**
     * @param bitIndex index specifying bit .
     * @return a the unit (long digit) with bit specified.
     */
    private static long CalculateBit(int bitIndex)
    {
        return 1L << (bitIndex & INDEXMASK);
    }

    /**
     * Finds the highest non-zero unit in the array and sets the number of units in use accordingly.
     */
    private void recalculateUnitsUsed()
    {
        int tmpUnitsInUse = myUnitsInUse - 1;

        // Can fall to zero units when every bit is clear.
        while (tmpUnitsInUse >= 0 && myDataArray[tmpUnitsInUse] == 0)
        {
            tmpUnitsInUse--;
        }
        myUnitsInUse = tmpUnitsInUse + 1;
    }

    /**
     * @param newMax the number of units the data array must be able to hold.
     */
    private void updateCapacity(int newMax)
    {
        // If data array too small to accommodate then resize.
        if (myDataArray.length < newMax)
        {
            // Doubling keeps repeated growth cheap; newMax wins when one set jumps further. Only
            // units in use are copied, as the rest are zero.
            long newValues[] = new long[Math.max((myDataArray.length * 2), newMax)];
            System.arraycopy(myDataArray, 0, newValues, 0, myUnitsInUse);
            myDataArray = newValues;
        }
    }

    /**
     * @return the size of this bit offset
     */
    public int size()
    {
        return mySize;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        fBitOffSet copy;

        try
        {
            copy = (fBitOffSet) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError("Clone not supported");
        }

        // super.clone shares the array, so the copy gets its own array of the same length.
        copy.myDataArray = new long[myDataArray.length];
        System.arraycopy(myDataArray, 0, copy.myDataArray, 0, myUnitsInUse);

        return copy;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        int end = myUnitsInUse << UNIT_ADDRESS_BIT_SIZE;
        StringBuffer b = new StringBuffer(8 * end + 2);
        String separator = "";
        b.append('[');
        for (int value = 0; value < end; ++value)
        {
            // Bits are printed as absolute values, with the offset added back.
            long bitoffset = value + myOffset;
            if (get(bitoffset))
            {
                b.append(separator);
                separator = ", ";
                b.append(value + myOffset);
            }
        }
        b.append(']');
        return b.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        long answer = 1234;
        for (int i = myDataArray.length; --i >= 0;)
        {
            // Zero units add nothing, so trailing zero units leave the hash unchanged, matching
            // equals.
            answer ^= myDataArray[i] * (i + 1);
        }
        return (int) ((answer >> 32) ^ answer);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object)
    {
        if (!(object instanceof fBitOffSet))
        {
            return false;
        }

        if (this == object)
        {
            return true;
        }

        fBitOffSet bitObj = (fBitOffSet) object;
        int smallerLength = Math.min(myUnitsInUse, bitObj.myUnitsInUse);

        for (int i = 0; i < smallerLength; ++i)
        {
            if (myDataArray[i] != bitObj.myDataArray[i])
            {
                return false;
            }
        }

        // Units beyond the shorter set must be zero, so sets differing only in trailing zero units
        // are equal.
        if (myUnitsInUse > smallerLength)
        {
            for (int i = smallerLength; i < myUnitsInUse; ++i)
            {
                if (myDataArray[i] != 0)
                {
                    return false;
                }
            }
        }
        else
        {
            for (int i = smallerLength; i < bitObj.myUnitsInUse; ++i)
            {
                if (bitObj.myDataArray[i] != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }
}
