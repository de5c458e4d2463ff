package com.zalvavio.foundation.persist.bitset;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Holder for a mapped bitset 
 */
public class fMappedBitSet
{
     private final ByteBuffer mapSet;
     private final long filePos;
     private final int longCount; // Number of words of 64
     private final int size; // Size as a number of 1 bits
     private long startOffset;
     
     /**
      * Create a bit set set the buffer set the size
      * @param aStartOffset Start offset
      * @param aFilePsn File position
      * @param aBuffer The buffer
      */
      fMappedBitSet(long aStartOffset,long aFilePsn, ByteBuffer aBuffer)
      {
        startOffset = aStartOffset;
        filePos = aFilePsn;
        mapSet = aBuffer;
        // Capacity in bytes divided by 8. For example, a 64 byte buffer gives 8 words, and size is
        // then 8 * 64 = 512 bits.
        longCount = mapSet.capacity()>>Constants.BYTES_PER_LONG_POWER; // Fast divide by bytes per long
        size = longCount << Constants.BITS_PER_LONG_POWER; // bits_per_long (power 2)
      }
      
      /**
       * close 
       */
      public void close()
      {
          clearAll();
      }
      
      /**
       * Get the filePosition
       * @return file position
       */
      long getFileOffset()
      {
          return filePos;
      }
      
      /**
       * Get the number of bits in this set
       * @return number
       */
      public int size()
      {
          return size;
      }
    
      /**
       * Clear all bits
       */
      public void clearAll()
      {
          for(int b=0;b<longCount;b++)
          {
              mapSet.putLong((b << Constants.BYTES_PER_LONG_POWER), 0L);
          }
      }
      
      public void reset()
      {
          clearAll();
      }
      
      /**
       * Is this empty 
       * @return true if empty else false 
       */
      public boolean isEmpty()
      {
          for(int b=0;b<longCount;b++)
          {
              if(mapSet.getLong((b << Constants.BYTES_PER_LONG_POWER))!=0)
              {
                  return false;
              }
          }
          return true;
      }
      
      /**
       * Create a iterator for this set 
       * @return new {@link fMappedBitSetIterator} 
       */
      public Iterator<Long> getIterator()
      {
          return new fMappedBitSetIterator(this);
      }
      
      /**
       * OR two bitSets together 
       * 
       * Note the set passed in will hold the result 
       * @param aSet The another set
       * @return the passed in set holding the result
       * @throws Exception if the set sizes differ
       */
      public fMappedBitSet or(fMappedBitSet aSet) throws Exception
      {
          
          if(aSet.longCount != longCount)
          {
              throw new Exception("Bit Set Sizes are not the same");
          }
          
          // Works through the buffer 8 bytes at a time and writes into aSet, so this set is left
          // unchanged.
          for(int b=0;b<(longCount << Constants.BYTES_PER_LONG_POWER);b+=Constants.BYTES_PER_LONG)
          {
              long v = aSet.mapSet.getLong(b);
              long v2 = mapSet.getLong(b);
              
              v |= v2;
              aSet.mapSet.putLong(b, v);
          }
          
          return aSet;
      }
      
      /**
       * Copy this bitset into the passed in set 
       * @param aSet the set to copy into
       * @return the passed in set holding the copy
       * @throws Exception if the set sizes differ
       */
      public fMappedBitSet copy(fMappedBitSet aSet) throws Exception
      {
          if(aSet.longCount != longCount)
          {
              throw new Exception("Bit Set Sizes are not the same");
          }
          
          for(int b=0;b<(longCount << Constants.BYTES_PER_LONG_POWER);b+=Constants.BYTES_PER_LONG)
          {
              long v2 = mapSet.getLong(b);
              aSet.mapSet.putLong(b, v2);
          }
          
          // A copy also takes on this set's start offset, so it covers the same range.
          aSet.startOffset = startOffset;
          return aSet;
      }
    
      /**
       * And two bitsets together 
       * 
       * Note the set passed in will hold the result 
       * @param aSet The another set
       * @return the passed in set holding the intersection
       * @throws Exception if the set sizes differ
       */
      public fMappedBitSet and(fMappedBitSet aSet) throws Exception
      {
          if(aSet.longCount != longCount)
          {
              throw new Exception("Bit Set Sizes are not the same");
          }
          
          for(int b=0;b<(longCount << Constants.BYTES_PER_LONG_POWER);b+=Constants.BYTES_PER_LONG)
          {
              long v = aSet.mapSet.getLong(b);
              long v2 = mapSet.getLong(b);
              
              v &= v2;
              aSet.mapSet.putLong(b,v);
          }
          
          return aSet;
      }
      
      /**
       * Get the last bit set
       * @return the number or -1 (none)
       */
      long lastSet()
      {
          // Scans from the highest word down, so the first non-zero word holds the largest value.
          for(int i=longCount-1;i>=0;i--)
          {
              long word = mapSet.getLong((i << Constants.BYTES_PER_LONG_POWER));
              if(word != 0)
              {
                  int ans = getLastBitSet(word);
                  // The absolute value is the start offset plus 64 times the word index plus the
                  // bit position. For example, start 1000, word 2, bit 5 gives 1133.
                  return startOffset+((i<<Constants.BITS_PER_LONG_POWER))+ans;
              }
          }
          return -1;
      }
      
      /**
       * Get the first bit set
       * @return the number or -1 (none)
       */
      long firstSet()
      {
          for(int i=0;i<longCount;i++)
          {
              long word = mapSet.getLong((i << Constants.BYTES_PER_LONG_POWER));
              if(word != 0)
              {
                  int v = getFirstBitSet(word);
                  
                  return startOffset+((i<<Constants.BITS_PER_LONG_POWER))+v;
              }
          }
          return -1;
      }
      
      /**
       * Next bit from a location  
       * @param aIndex the index now
       * @return the next available bit that is set (1) 
       */
      long nextSet(long aIndex)
      {
          if(aIndex == -1)
          {
              return firstSet();
          }
          else
          {
              // Begins scanning at the word that holds aIndex, or at word 0 when aIndex is below
              // the start offset.
              long startWord = Math.max(aIndex, startOffset); 
              
              for(int i=(int)((startWord-startOffset)>>Constants.BITS_PER_LONG_POWER);i<longCount;i++)
              {
                  long word = mapSet.getLong((i << Constants.BYTES_PER_LONG_POWER));
                  if(word != 0)
                  {
                      int v = getFirstBitSet(word);
                      while(v<64 && v!= -1)
                      {
                          long ans = startOffset+((i<<Constants.BITS_PER_LONG_POWER))+v;
                          // Bits at or below aIndex in the starting word are cleared from the
                          // local copy and skipped.
                          if(ans>aIndex)
                          {
                              return ans;
                          }
                          
                          word &= ~(1L<<v);
                          
                          v = getFirstBitSet(word);
                      }
                  }
              }  
          }
          return -1;
      }
      
      /**
       * Set the bit pattern 
       * @param anIndex
       * @return the old value as a boolean
       * 
       */
      public boolean set(long anIndex)
      {
          // position is a byte offset, so position << 3 converts it to a bit offset. For example,
          // index start + 70 gives byte 8, bit offset 64, and shift 6.
          int position = getIndex(anIndex);
          long v = mapSet.getLong(position);
          
          long old = v;
          long bit = 1L<<(int)(anIndex-(startOffset+(position<<Constants.BITS_PER_BYTE_POWER)));
          v |= bit; 
          mapSet.putLong(position, v);

          // Returns the previous state of the bit, which lets the caller count only newly set
          // bits.
          return (old & bit) != 0;
      }
      
      /**
       * Is the bit set
       * @param anIndex index to test/check
       * @return true if set else false
       */
      boolean isSet(long anIndex)
      {
          int position = getIndex(anIndex);
          long v = mapSet.getLong(position);
          return (v & (1L<<(int)(anIndex-(startOffset+(position<<Constants.BITS_PER_BYTE_POWER)))))!=0;
      }
      
      /**
       * Clear a bit from the set 
       * @param anIndex index Index
       */
      public void clear(long anIndex)
      {
          int position = getIndex(anIndex);
          long v = mapSet.getLong(position);
          long delete = 1L << ((int)(anIndex-(startOffset+(position<<Constants.BITS_PER_BYTE_POWER))));
          v &= ~delete;

          mapSet.putLong(position,v);
      }
      
      /**
       * Convert a long position to the byte offset of its word in the buffer
       * @param anIndex
       * @return index
       */
      private int getIndex(long anIndex)
      {
         // The value must lie in [startOffset, startOffset + size); the index is not range checked
         // here.
         return (1<<Constants.BYTES_PER_LONG_POWER) * ((int)((anIndex-startOffset)>>Constants.BITS_PER_LONG_POWER));
      }
      
      /**
       * Get the position of the lowest bit set in the long
       * @param aLongo The long to check
       * @return -1 or the first position
       */
      private int getFirstBitSet(long aLongo)
      {
          int position=-1;
          long value = Long.lowestOneBit(aLongo);
          while(value != 0 && position<Long.SIZE-1)
          {
              position++;
              value>>=1;
          }
          return position;
      }
      
      /**
       * Get the position of the highest bit set in the long
       * @param aLongo The long to check
       * @return -1 or the last position
       */
      private int getLastBitSet(long aLongo)
      {
          int position=-1;
          long value = Long.highestOneBit(aLongo);
          while(value != 0 && position<Long.SIZE-1)
          {
              position++;
              value>>=1;
          }
          return position;
      }
      
      /**
       * Return the number of bits set
       * @return count
       */
      int bitSetCount()
      {
          int count = 0;
          for(int b=0;b<longCount;b++)
          {
              long v = mapSet.getLong((b << Constants.BYTES_PER_LONG_POWER));
              count += Long.bitCount(v);
          }
          return count;
      }
      
      /**
       * Get the start pos (used for ordering) 
       * @return start pos
       */
      long getStartOffset()
      {
          return startOffset;
      }
      
      /**
       * Set the start offset for this bitset. 
       * @param aOff new start offset value 
       */
      void setStartOffset(long aOff)
      {
          startOffset = aOff;
      }

	public ByteBuffer getBuffer() 
	{
		return mapSet;
	}

	public String toString()
	{
		StringBuilder ans = new StringBuilder();
		ans.append("Start:").append(startOffset).append(" BitSize:").append(size()).append(" Buffer:").append(mapSet).append("\n");
		for(int b=0;b<longCount;b++)
		{
			ans.append("\t").append(b).append("> ").append(Long.toBinaryString(mapSet.getLong((b << Constants.BYTES_PER_LONG_POWER)))).append("\n");
		}
		return ans.toString();
	}



    /**
     * Pack the buffer up in to an array of long words, one per word of the set 
     * @return packed long[] array
     */
    public long[] pack()
    {
        long[] ans = new long[longCount];
        for(int i=0;i<longCount;i++)
        {
            ans[i] = mapSet.getLong((i << Constants.BYTES_PER_LONG_POWER));
        }
        return ans;
    }
    
    /**
     * Unpack 
     * @param aVal
     */
    public void unpack(long[] aVal)
    {
        for(int i=0;i<aVal.length;i++)
        {
            mapSet.putLong((i << Constants.BYTES_PER_LONG_POWER), aVal[i]);
        }
    }
}
