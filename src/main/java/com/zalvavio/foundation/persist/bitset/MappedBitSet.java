package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.persist.PrimitiveLongComparable;

import java.nio.ByteBuffer;

/**
 * Bit set over a fixed-size buffer in which bit n of the whole set stands for the value
 * startOffset + n, stored as consecutive longs read and written at byte offsets i*8. Ordered
 * against a long by compareTo so blocks can be binary searched by value.
 */
public class MappedBitSet implements PrimitiveLongComparable
{
    private final ByteBuffer mapSet;
     
    private final long filePos;
    
    private long startOffset;
    
    private final int longCount;
    private final int size;
    private int bitSetCount = 0;

    /**
     * 
     * Wraps the given buffer as a bit set whose first bit represents startOffset.
     * The number of set bits is calculated from the current buffer content.
     * 
     * @param startOffset the value represented by the first bit
     * @param filePos the file position of the buffer, -1 if not file backed
     * @param mappedSet the buffer holding the bits
     */
    MappedBitSet(long startOffset, long filePos, ByteBuffer mappedSet)
    {
        this.filePos = filePos;
        this.startOffset = startOffset;
        this.mapSet = mappedSet;
        // Any trailing bytes beyond a whole long are ignored; a 20 byte buffer gives longCount 2
        // and size 128.
        this.longCount = this.mapSet.capacity() >> 3;
        this.size = (longCount) << 6;
        // The count is recomputed from the buffer because a file-backed buffer may already hold
        // set bits.
        bitSetCount = calculateBitSetCount();
    }
    long getFileOffset()
    {
    	return filePos;
    }
    /**
     * The size of this bitset
     * @return the size
     */
    int size()
    {
        return size;
    }
    /**
     * Clears all 0 
     */
    private void clearAll()
    {
        for (int i = 0; i < longCount; i++)
        {
        	// Writes whole longs at byte offsets 0, 8, 16, and so on, matching the layout used by
        	// every other accessor.
        	mapSet.putLong(i<<3, 0);
        }
        bitSetCount = 0;
    }
    /**
     * Clears all
     */
    void reset()
    {
    	clearAll();
    }
    boolean isEmpty()
    {
        return bitSetCount == 0;
    }
    
    PrimitiveLongIterator getIterator()
    {
        return new PrimitiveMappedBitSetIterator(this);
    }

    /**
     * Performs an OR Operation between this bitset and another ... setting this to equal this | set
     * 
     * @param set which to or against
     * @exception Exception 
     */
    void or(MappedBitSet set) throws Exception
    {
        // Both sets must cover the same number of longs, because the loop walks them word for
        // word.
        if (longCount != set.longCount)
            throw new Exception("Bit Set Sizes are not the same, current " + longCount + " incoming " + set.longCount);

        for (int i = 0; i < longCount; i++)
        {
        	final int position = i<<3;
        	long bArray = set.mapSet.getLong(position);
        	long myLong = mapSet.getLong(position);
            bArray = bArray | myLong;
            mapSet.putLong(position, bArray);
        }
        // The cached count is rebuilt from the buffer, since an OR can turn on any number of bits.
        bitSetCount = calculateBitSetCount();
    }

    /**
     * Performs an AND Operation between this bitset and another ... setting this to equal this & set
     * 
     * @param set which to and against
     * @exception Exception 
     */
    void and(MappedBitSet set) throws Exception
    {
        if (longCount != set.longCount)
            throw new Exception("Bit Set Sizes are not the same, current " + longCount + " incoming " + set.longCount);
        for (int i = 0; i < longCount; i++)
        {
        	final int position = i<<3;
        	long bArray = set.mapSet.getLong(position);
        	long myLong = mapSet.getLong(position);
        	// A word is only written back when the AND clears at least one of its bits, which
        	// avoids writing to the buffer when nothing changes.
        	if (myLong != (bArray & myLong))
        	{
        		bArray = bArray & myLong;
            	mapSet.putLong(position, bArray);
        	}
        }
        bitSetCount = calculateBitSetCount();
    }

    /**
     * Get the last set position
     * 
     * @return the offset
     */
    long lastSet()
    {
        for (int idx = longCount - 1; idx >= 0; --idx)
        {
            long l = mapSet.getLong(idx<<3);
            if (l != 0)
            {
                int setPos = getLastBitSet(l);
                // The value is startOffset plus 64 bits for each earlier word plus the bit within
                // the word. For example, startOffset 128, word 2 and bit 5 give 128 + 128 + 5 =
                // 261.
                return startOffset + (((long) idx << 6)) + setPos;
            }
        }
        // -1 means no bit is set.
        return -1;
    }

    /**
     * Get the first set position
     * 
     * @return the offset
     */
    long firstSet()
    {
        for (int idx = 0; idx < longCount; ++idx)
        {
            long l = mapSet.getLong(idx<<3);
            if (l != 0)
            {
                int setPos = getFirstBitSet(l);
                return startOffset + (((long) idx << 6)) + setPos;
            }
        }
        return -1;
    }

    /**
     * Get the next set position
     * 
     * @param offset 
     * 
     * @return the offset
     */
    long nextSet(long offset)
    {
        // -1 asks for the first set value rather than a value after some offset.
        if (offset == -1)
        {
            return firstSet();
        }

        // The scan starts at the word that holds offset. An offset below startOffset is clamped,
        // so the scan starts at word 0.
        for (int idx = (int) ((Math.max(offset, startOffset) - startOffset) >> 6); idx < longCount; ++idx)
        {
           
            long l = mapSet.getLong(idx<<3);
            if (l != 0)
            {
                int pos = getFirstBitSet(l);
                while (pos <= 63 && pos != -1)
                {
                    long nextPos = startOffset + (((long) idx << 6)) + pos;
                    // Bits in the starting word at or below offset are stripped one at a time
                    // until a value strictly greater than offset is found.
                    if (nextPos > offset)
                        return nextPos;
                    l &= ~(1L << pos);
                    pos = getFirstBitSet(l);
                }
            }
        }
        // -1 when no set value lies after offset in this block.
        return -1;
    }

    /**
     * Set the specified position in the bit set
     * 
     * @param position the position to set 
     * @return true if the position was already set else false
     */
    public boolean set(long position)
    {
        int idx = getIndex(position);
        long l = mapSet.getLong(idx);
		long lOld = l;
		
        long newBit = (1l << (int) (position - (startOffset + ((long)idx<<3))));

		l |= newBit;
		mapSet.putLong(idx, l);

        // The cached count is only raised when the bit was previously clear, so setting the same
        // value twice counts once.
        if ((lOld & newBit) != 0)
            return true;
        bitSetCount++;
        return false;
    }

    /**
     * Check if a position is set in the bitset
     */
    boolean isSet(long position)
    {
        int idx = getIndex(position);
        long l = mapSet.getLong(idx);
        return (l & (1l << (int) (position - (startOffset + ((long)idx<<3))))) != 0;
    }

    /**
     * Clear the designated position in the bitset
     * 
     * @return true if the position was set before
     */
    public boolean clear(long position)
    {
        boolean result = false;
        int idx = getIndex(position);
		long l = mapSet.getLong(idx);

        long newBit = (position - (startOffset + ((long)idx<<3)));
        if ((l & (1l << (int) newBit)) != 0)
        {
            result = true;
            // The count and buffer only change when the bit was actually set, so clearing an unset
            // value is a no-op that returns false.
            bitSetCount--;
			mapSet.putLong(idx, l & ~(1l << (int) newBit));
        }
        return result;
    }

    /**
     * Get the byte index within the map for a specific position
     */
    private int getIndex(long position)
    {
        long offset = (position - startOffset);
        // Returns a byte offset, not a word number. Position startOffset + 130 gives word 2, so
        // the method returns 16.
        return ((int) (offset >> 6)) << 3;
    }

    /**
     * Get the first set bit in a long
     */
    private int getFirstBitSet(long x)
    {
        long bit = Long.lowestOneBit(x);
        int pos = -1;
        // Shifts the single isolated bit right until it is gone. The loop count is the bit index,
        // 0 to 63, or -1 when x is 0.
        while (bit != 0 && pos < 63)
        {
            ++pos;
            bit = bit >> 1;
        }
        return pos;
    }

    /**
     * Get the last set bit in a long
     */
    private int getLastBitSet(long x)
    {
        long bit = Long.highestOneBit(x);
        int pos = -1;
        while (bit != 0 && pos < 63)
        {
            ++pos;
            bit = bit >> 1;
        }
        return pos;
    }

    /**
     * Calculate the count of on-bits in this bitmap
     * 
     */
    private int calculateBitSetCount()
    {
        int count = 0;
        for (int i = 0; i < longCount; ++i)
        {
            count += Long.bitCount(mapSet.getLong(i<<3));
        }

        return count;
    }
    
    int bitSetCount()
    {
        return bitSetCount;
    }
    
    long getStartOffset()
    {
        return startOffset;
    }
    
    void setStartOffset(long offset)
    {
        this.startOffset = offset;
    }
    public ByteBuffer getBuffer()
    {
        return mapSet;
    }
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder("Start:").append(startOffset).append(" BitSize:").append(size()).append(" Buffer:").append(mapSet).append("\n");
        for(int i=0 ; i < longCount;i++)
        {
            b.append("\t").append(i).append("> ").append(Long.toBinaryString(mapSet.getLong(i<<3))).append("\n");
        }
        return b.toString();
    }
    /**
     * Packs this MappedBitSet into a long[] array
     */
    public long[] pack()
    {
    	long[] unpacked = new long[longCount];
    	for(int i=0 ; i < unpacked.length;i++)
    	{
    		unpacked[i] = mapSet.getLong(i<<3);
    	}
    	return unpacked;
    }
    /**
     * updates this MappedBitSet from a long[] array offset starts at 0
     */
    public void unpack(long[] packed)
    {
    	// Writes from byte 0 for packed.length longs; the caller must not pass more longs than the
    	// buffer holds.
    	for(int i=0 ; i < packed.length;i++)
    	{
    		mapSet.putLong(i<<3,  packed[i]);
    	}
    	bitSetCount = calculateBitSetCount();
    }
    
    @Override
    public int compareTo(long value)
    {
      // Returns 0 when value lies in [startOffset, startOffset + size), -1 when value is above the
      // range and 1 when it is below it.
      if (value >= getStartOffset())
      {
        if (value < getStartOffset() + size())
        {
          return 0;
        }
        return -1;
      }
      return 1;
    }
}
