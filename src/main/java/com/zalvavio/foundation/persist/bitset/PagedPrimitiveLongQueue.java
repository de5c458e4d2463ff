/*
 * Stores a sorted set of long values as a list of fixed-size bit blocks, each covering
 * bitsPerBlock consecutive values from a start that is a multiple of bitsPerBlock. mappedBitSets
 * is kept ordered by start offset: findBitSet inserts new blocks at their binary-search position,
 * and blocks that become empty are taken out of the list. Emptied blocks go to a small reuse pool,
 * which create draws on before it allocates. bitCount caches the number of stored values, so each
 * mutating method either adjusts it directly or recomputes it with calcSize.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.persist.PrimitiveLongCollections;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PagedPrimitiveLongQueue implements PrimitiveLongQueue
{
  /**
   * Makes close idempotent: only the first call releases blocks.
   */
  private final AtomicBoolean isClosed = new AtomicBoolean(false);
  /**
   * Sorted by start offset with no two blocks sharing a start. Empty blocks are removed, so the
   * first and last blocks give peek and last directly.
   */
  protected final ArrayList<MappedBitSet> mappedBitSets;
  /**
   * Only emptyBitSet adds to this pool, and only with blocks that have no bits set. That lets
   * create reuse a block without clearing it.
   */
  protected final Queue<MappedBitSet> unUsedMappedBitSets;
  protected int bufferSize;
  protected int bitsPerBlock;
  /**
   * Cached count of stored values. size, isEmpty and toArray read it without walking the blocks.
   */
  protected int bitCount;
  
  public PagedPrimitiveLongQueue(int bitsPerBlock)
  {
    // Blocks are read and written as whole 64-bit longs, so a block must hold a whole number of
    // longs.
    if (bitsPerBlock % 64 != 0)
    {
      throw new IllegalArgumentException("bufferSize must be a multiple of 64 =" + bitsPerBlock);
    }
    this.mappedBitSets = new ArrayList<MappedBitSet>();
    this.unUsedMappedBitSets = new LinkedList<MappedBitSet>();
    this.bitsPerBlock = bitsPerBlock;
    // Byte size of each block, e.g. 1024 bits gives 128 bytes, or 16 longs.
    this.bufferSize = this.bitsPerBlock / 8;
    bitCount = 0;
  }
  
  @Override
  public void close() throws IOException
  {
    if (isClosed.getAndSet(true))
      return;
    while (!mappedBitSets.isEmpty())
    {
      releaseBuffer(mappedBitSets.remove(0));
    }
    while (!unUsedMappedBitSets.isEmpty())
    {
      MappedBitSet m = unUsedMappedBitSets.poll();
      releaseBuffer(m);
    }
    bitCount = 0;
  }
  
  @Override
  public int size()
  {
    return bitCount;
  }
  
  /**
   * Rebuilds bitCount from the blocks after bulk operations that change bits without tracking
   * single values.
   */
  protected int calcSize()
  {
    int cnt = 0;
    for (MappedBitSet m : mappedBitSets)
    {
      cnt += m.bitSetCount();
    }
    bitCount = cnt;
    return cnt;
  }
  
  @Override
  public void delete() throws IOException
  {
    this.close();
  }
  
  @Override
  public long peek()
  {
    // The first block is never empty while listed, so its lowest set bit is the smallest value in
    // the queue.
    if (!mappedBitSets.isEmpty())
    {
      MappedBitSet mb = mappedBitSets.get(0);
      return mb.firstSet();
    }
    return -1;
  }
  
  @Override
  public boolean retainAll(PrimitiveLongQueue primitiveLongQueue)
  {
    if (!(primitiveLongQueue instanceof PagedPrimitiveLongQueue))
    {
      throw new IllegalArgumentException("This method can only accept PagedPrimitiveLongQueue");
    }
    PagedPrimitiveLongQueue src = (PagedPrimitiveLongQueue) primitiveLongQueue;
    long before = calcSize();
    try
    {
      int srcptr = 0;
      // Walks both sorted block lists in one merge pass; srcptr only moves forward, so source
      // blocks that start before the current internal block are skipped for good.
      for (Iterator<MappedBitSet> iterInternal = mappedBitSets.iterator(); iterInternal.hasNext();)
      {
        MappedBitSet internal = iterInternal.next();
        boolean found = false;
        long currentInOffset = internal.getStartOffset();
        while (srcptr < src.mappedBitSets.size())
        {
          MappedBitSet sourceMbs = src.mappedBitSets.get(srcptr);
          if (sourceMbs.getStartOffset() == currentInOffset)
          {
            found = true;
            internal.and(sourceMbs);
            srcptr++;
            break;
          }
          else if (sourceMbs.getStartOffset() > currentInOffset)
            break;
          else if (sourceMbs.getStartOffset() < currentInOffset)
          {
            srcptr++;
          }
        }
        // A block with no same-start source block keeps nothing after intersection, so it is
        // dropped just like a block the AND has emptied.
        if (!found || internal.isEmpty())
        {
          iterInternal.remove();
          releaseBuffer(internal);
        }
      }
    }
    catch (Exception ex)
    {
      // A block-size mismatch from and() is logged here and not rethrown; blocks already processed
      // stay changed, and the finally block still recomputes the count.
      Constants.log(fLogLevel.FATAL, "Failed in retainAllInternal " + ex);
      Constants.log(ex);
    }
    finally
    {
      calcSize();
    }
    // Reports a change only when the stored count differs from the count before the call.
    return bitCount != before;
  }
  
  @Override
  public boolean addAll(PrimitiveLongQueue primitiveLongQueue)
  {
    if (!(primitiveLongQueue instanceof PagedPrimitiveLongQueue))
    {
      throw new IllegalArgumentException("This method can only accept PagedPrimitiveLongQueue");
    }
    PagedPrimitiveLongQueue src = (PagedPrimitiveLongQueue) primitiveLongQueue;
    long before = calcSize();
    try
    {
      for (Iterator<MappedBitSet> i = src.mappedBitSets.iterator(); i.hasNext();)
      {
        MappedBitSet sourceMbs = i.next();
        long currentInOffset = sourceMbs.getStartOffset();
        // Creates a block at the source block's start when none exists, then merges the source
        // bits into it with OR.
        MappedBitSet bitSet = findBitSet(currentInOffset, true);
        bitSet.or(sourceMbs);
      }
    }
    catch (Exception ex)
    {
      Constants.log(fLogLevel.FATAL, "Failed in retainAllInternal " + ex);
      Constants.log(ex);
    }
    finally
    {
      calcSize();
    }
    return bitCount != before;
  }
  
  @Override
  public long last()
  {
    if (!mappedBitSets.isEmpty())
    {
      MappedBitSet mb = mappedBitSets.get(mappedBitSets.size() - 1);
      return mb.lastSet();
    }
    return -1;
  }
  
  @Override
  public long nextFrom(long offset)
  {
    // Negative offsets restart from the smallest value.
    if (offset <= -1)
      return this.peek();
    // the adjusted offset is only used to pick the first block to search
    long searchOffset = offset;
    // When offset is the last value of a block, e.g. 127 with 128-bit blocks, the search starts at
    // the next block, 128, because nothing above 127 can lie in the block at 0.
    if (((offset + 1) % bitsPerBlock) == 0)
      searchOffset = offset + 1;
    int start = 0;
    for (int i = 0; i < mappedBitSets.size(); i++)
    {
      MappedBitSet p = mappedBitSets.get(i);
      if (searchOffset < p.getStartOffset())
      {
        start = i;
        break;
      }
      // Picks the first block that contains searchOffset or starts after it. If no block
      // qualifies, start stays 0 and every block is searched.
      if (searchOffset < p.getStartOffset() + p.size())
      {
        start = i;
        break;
      }
    }
    for (MappedBitSet p : mappedBitSets.subList(start, mappedBitSets.size()))
    {
      // nextSet returns only values strictly greater than offset, so earlier blocks in the sublist
      // simply yield -1.
      long val = p.nextSet(offset);
      if (val != -1)
        return val;
    }
    return -1;
  }
  
  @Override
  public long poll()
  {
    if (!mappedBitSets.isEmpty())
    {
      MappedBitSet mb = mappedBitSets.get(0);
      long offset = mb.firstSet();
      if (offset != -1)
      {
        mb.clear(offset);
        bitCount--;
      }
      // An empty block is taken out of the list and pooled, so the next poll reads the following
      // block's first value.
      if (mb.isEmpty())
      {
        resetBitSet(mb);
        emptyBitSet(mb);
      }
      return offset;
    }
    return -1;
  }
  
  @Override
  public void add(long entry)
  {
    MappedBitSet p = findBitSet(entry, true);
    // set returns true when the bit was already present, so duplicates leave the count unchanged.
    if (!p.set(entry))
      bitCount++;
  }
  
  @Override
  public boolean contains(long entry)
  {
    MappedBitSet p = findBitSet(entry, false);
    // Looks up without creating, so querying a value never adds an empty block.
    return p != null && p.isSet(entry);
  }
  
  @Override
  public boolean clear(long offset)
  {
    boolean result = false;
    if (!mappedBitSets.isEmpty())
    {
      MappedBitSet mb = findBitSet(offset, false);
      if (mb != null)
      {
        result = mb.clear(offset);
        // The count and block list change only when the bit was actually set; clearing an absent
        // value returns false.
        if (result)
        {
          bitCount--;
          if (mb.isEmpty())
          {
            resetBitSet(mb);
            emptyBitSet(mb);
          }
        }
      }
      return result;
    }
    return result;
  }
  
  @Override
  public PrimitiveLongIterator iterator()
  {
    return new PrimitiveLongOrderedSetIterator(this);
  }
  
  /**
   * Chains the per-block iterators in list order, which yields values in ascending order.
   */
  public class PrimitiveLongOrderedSetIterator implements PrimitiveLongIterator
  {
    private PrimitiveLongIterator currentItr;
    private final Iterator<MappedBitSet> mappedBitSetIterator;
    private long idx;
    
    public PrimitiveLongOrderedSetIterator(PagedPrimitiveLongQueue src)
    {
      mappedBitSetIterator = src.mappedBitSets.iterator();
      if (mappedBitSetIterator.hasNext())
      {
        currentItr = mappedBitSetIterator.next().getIterator();
      }
      else
      {
        currentItr = null;
      }
      this.idx = -1;
    }
    
    @Override
    public boolean hasNext()
    {
      if (currentItr != null)
      {
        // When a block's iterator is exhausted, moves to the next block and checks again
        // recursively; it returns false and drops the iterator once no block is left.
        boolean current = currentItr.hasNext();
        if (!current)
        {
          if (mappedBitSetIterator.hasNext())
          {
            currentItr = mappedBitSetIterator.next().getIterator();
            return hasNext();
          }
          else
          {
            currentItr = null;
            return false;
          }
        }
        return true;
      }
      else
        return false;
    }
    
    @Override
    public long next()
    {
      // Advances to the next block when the current one is used up, and throws at the very end.
      if (!currentItr.hasNext())
      {
        if (!mappedBitSetIterator.hasNext()){
          throw new NoSuchElementException("Reached end of iterator");
        }
        currentItr = mappedBitSetIterator.next().getIterator();
      }
      idx = currentItr.next();
      return idx;
    }
    
    @Override
    public void remove()
    {
      // idx keeps the last value returned by next; before any next it is -1, so remove is
      // rejected.
      if (idx != -1)
      {
        currentItr.remove();
        bitCount--;
        MappedBitSet mb = findBitSet(idx, false);
        if (mb != null && mb.isEmpty())
        {
          // Removes the block last returned by the list iterator, which is the current block, so
          // the list and the iteration stay in step.
          mappedBitSetIterator.remove();
          emptyBitSet(mb);
        }
      }
      else
        throw new IllegalStateException("No element to remove, since either next() has not been called or there are no more elements in the iterator");
    }
  }
  
  @Override
  public long[] toArray()
  {
    PrimitiveLongIterator itr = iterator();
    // Sized from the cached count, so bitCount must equal the number of values the iterator
    // yields.
    long ary[] = new long[bitCount];
    int idx = 0;
    while (itr.hasNext())
    {
      ary[idx] = itr.next();
      idx++;
    }
    return ary;
  }
  
  protected MappedBitSet findBitSet(long idx, boolean create)
  {
    MappedBitSet result = null;
    // A negative result encodes the insertion point as -(point)-1, which the insert below decodes
    // to keep the list sorted.
    int offset = PrimitiveLongCollections.binarySearch(mappedBitSets, idx);
    if (offset > -1)
    {
      result = mappedBitSets.get(offset);
      return result;
    }
    if (create)
    {
      result = create(idx);
      mappedBitSets.add((-offset) - 1, result);
    }
    return result;
  }
  
  private void resetBitSet(MappedBitSet p)
  {
    // Callers pass only empty blocks, so this usually just unlinks the block; a non-empty block's
    // values would be taken off the count.
    if (!p.isEmpty())
      bitCount -= p.bitSetCount();
    mappedBitSets.remove(p);
    return;
  }
  
  protected MappedBitSet create(long position)
  {
    MappedBitSet result = null;
    // Rounds down to a block boundary, e.g. position 300 with 128-bit blocks gives start 256.
    long offset = (position / (bitsPerBlock)) * (bitsPerBlock);
    if (!unUsedMappedBitSets.isEmpty())
    {
      // Pooled blocks have no bits set, so changing the start offset is all that is needed to
      // reuse one.
      result = unUsedMappedBitSets.poll();
      result.setStartOffset(offset);
    }
    else
    {
      ByteBuffer mapSet = ByteBuffer.allocate(bufferSize);
      result = new MappedBitSet(offset, -1, mapSet);
    }
    return result;
  }
  
  protected void releaseBuffer(MappedBitSet p)
  {
  }
  
  protected void emptyBitSet(MappedBitSet p)
  {
    // Keeps at most 10 spare blocks; the rest are passed to releaseBuffer.
    if (unUsedMappedBitSets.size() < 10)
    {
      unUsedMappedBitSets.offer(p);
    }
    else
    {
      releaseBuffer(p);
    }
  }
  
  @Override
  public boolean isEmpty()
  {
    return bitCount == 0;
  }

  @Override
  public void clear()
  {
    while (!unUsedMappedBitSets.isEmpty())
    {
      MappedBitSet m = unUsedMappedBitSets.poll();
      releaseBuffer(m);
    }
    while (!mappedBitSets.isEmpty())
    {
      MappedBitSet m = mappedBitSets.remove(0);
      m.reset();
      releaseBuffer(m);
    }
    bitCount = 0;
  }

  /**
   * Orders blocks by start offset; blocks with equal starts compare as 0.
   */
  static final MapComparator sComparator = new MapComparator();

  /**
   * Compares 2 map instances by startOffset
   */
  private static class MapComparator implements Comparator<MappedBitSet>
  {

    @Override
    public int compare(MappedBitSet arg0, MappedBitSet arg1)
    {
      return Long.compare(arg0.getStartOffset(), arg1.getStartOffset());
    }

  }
}
