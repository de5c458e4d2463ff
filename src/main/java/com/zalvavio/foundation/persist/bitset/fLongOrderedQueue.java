/*
 * Keeps an ordered set of long values as a list of fixed-size bit pages. Each page covers the
 * values from its start offset up to start plus its bit size, and the list is kept in ascending
 * start order. Offers find or create the covering page and set a bit. Poll takes the lowest bit of
 * the first page and drops pages that empty. bitCount is a cached total kept in step by offer,
 * poll and clear, and recomputed by calcSize. Subclasses create, release and empty pages, handle
 * per-position metadata, and take part in page-by-page write and read through the serialize
 * interfaces.
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * A Queue which orders the longs.
 * 
 * The data is held in byte buffer backed bit sets, split into
 * pages whose size is a multiple of 64 bits.
 */
public abstract class fLongOrderedQueue<T extends fMetaData> extends AbstractCollection<Long> implements Queue<Long>, Closeable
{
    /**
     * Orders pages by start offset so the list can be re-sorted when a page is inserted out of
     * order.
     */
    static final MapComparator sComparator = new MapComparator();
    /**
     * Sentinel of -1 returned instead of null when there is no value. It equals the -1 that a page
     * returns when it has no set bits.
     */
    static final Long sEOB = Long.valueOf(-1);

    /**
     * Pages in ascending start order: index 0 holds the lowest values and the last index the
     * highest.
     */
    final ArrayList<fMappedBitSet> mappedBitSets;
    final Queue<fMappedBitSet> unUsedMappedBitSets;

    int bufferSize;
    int bitsPerBlock;
    int bitCount;
    
    protected fLongOrderedQueue(int aBitsPerBlock)
    {
        // The block must be whole 64-bit words: 128 is accepted and gives bufferSize 16 bytes,
        // while 100 is rejected.
        if(aBitsPerBlock % Long.SIZE != 0)
        {
            throw new IllegalArgumentException("bufferSize must be a multiple of "+Long.SIZE+" ="+aBitsPerBlock);
        }
        
        mappedBitSets = new ArrayList<fMappedBitSet>();
        unUsedMappedBitSets = new LinkedList<fMappedBitSet>();
        
        bitsPerBlock = aBitsPerBlock;
        bufferSize = bitsPerBlock / Byte.SIZE;
        
        bitCount = 0;
    }

    
    @Override
    public void close() throws IOException
    {
        // Each page is taken from the front and handed to the subclass; bitCount is left unchanged
        // here.
        while (!mappedBitSets.isEmpty())
        {
            releaseBuffer(mappedBitSets.remove(0));
        }
    }

    
    /**
     * Delete the underlying storage; does nothing by default.
     */
    public void delete()
    {

    }

    @Override
    public int size()
    {    
        return bitCount;
    }
    
    public int calcSize()
    {
        int count = 0;
        // Recounts the set bits across every page and stores the total as the new cached size.
        for (fMappedBitSet x : mappedBitSets)
        {
            count += x.bitSetCount();
        }
        
        bitCount = count;
        return count;
    }

    @Override
    public Long element()
    {
        Long ans = peek();
        // peek reports emptiness as sEOB rather than null, so both are checked before throwing.
        if (ans != null && !ans.equals(sEOB))
        {
            return ans;
        }
        else
        {
            throw new NoSuchElementException("Long Queue is empty");
        }
    }

    /**
     * Is there something in the queue, if so get the head 
     * 
     * @return the head of the queue (or no empty element)
     */
    @Override
    public Long peek()
    {
        if (!mappedBitSets.isEmpty())
        {
            // The first page holds the lowest range, so its first set bit is the smallest value; a
            // page with no bits yields -1.
            fMappedBitSet w = mappedBitSets.get(0);
            return w.firstSet();
        }
        return sEOB;
    }

    /**
     * get the last/largest value in the queue 
     */
    public Long last()
    {
        if (!mappedBitSets.isEmpty())
        {
            return mappedBitSets.get(mappedBitSets.size() - 1).lastSet();
        }
        return sEOB;
    }

    /**
     * Get the next position from current supplied
     */
    public Long nextFrom(long aCurrent)
    {
        // Any negative position means "from the start", so the head value is returned.
        if (aCurrent <= -1)
        {
            return peek();
        }
        else
        {
            long newStart = aCurrent + 1L;

            if (newStart % bitsPerBlock == 0L)
            {
                newStart = aCurrent + 1L;
            }
            else
            {
                newStart = aCurrent;
            }

            // Picks the first page whose range holds newStart or begins after it, and stays at 0
            // if none does. For example, with 64-bit pages at 0 and 64 and aCurrent 70, 71 % 64 is
            // not 0, so newStart is 70 and page 1 is chosen.
            int i = 0;
            for (int b = 0; b < mappedBitSets.size(); b++)
            {
                fMappedBitSet ans = mappedBitSets.get(b);

                long index = ans.getStartOffset();
                if ((index <= newStart && newStart < index + ans.size()) || newStart < index)
                {
                    i = b;
                    break;
                }
            }
            List<fMappedBitSet> ss = mappedBitSets.subList(i, mappedBitSets.size());
            for (fMappedBitSet s : ss)
            {
                // nextSet returns the first set bit strictly greater than aCurrent in that page,
                // or -1 so the search moves to the next page.
                long id = s.nextSet(aCurrent);
                if (id != -1)
                {
                    return id;
                }
            }
        }
        return sEOB;
    }

    /**
     * Remove (and return) the head of the queue, if no head throws exception 
     * 
     * @return (and return) the head of the queue
     */
    @Override
    public Long remove()
    {
        Long ans = poll();
        if (ans != null && !ans.equals(sEOB))
        {
            return ans;
        }
        else
        {
            throw new NoSuchElementException("Long Queue is empty");
        }
    }

    @Override
    public synchronized Long poll()
    {
        if (!mappedBitSets.isEmpty())
        {
            fMappedBitSet w = mappedBitSets.get(0);
            long id = w.firstSet();
            // A head page with no set bits yields -1, which takes the drop-and-retry path below.
            if (id != -1L)
            {
                w.clear(id);
                bitCount--;
                
                // A page drained by this removal is dropped at once, so the next poll starts on
                // the next range.
                if (w.isEmpty())
                {
                    resetBitSet(w);
                    emptyBitSet(w);
                }
            }
            else
            {
                /*
                 * Head set is empty, drop it and try the next one
                 */
                resetBitSet(w);
                // The empty head page has already left the list, so the recursive call retries on
                // the new head; the depth is bounded by the page count.
                emptyBitSet(w);
                
                return poll();
            }
            return id;
        }
        return sEOB;
    }

    @Override
    public boolean add(Long anObject)
    {
        return offer(anObject);
    }

    @Override
    public synchronized boolean offer(Long anObject)
    {
        // With create set to true a covering page always exists, even for a value outside every
        // current range.
        fMappedBitSet w = findBitSet(anObject, true);
        
        // set returns the previous bit state, so offering 5 twice raises the count only once. The
        // method still returns true both times.
        if (!w.set(anObject))
        {
            bitCount++;
        }

        return true;
    }

    public boolean contains(Long anObject)
    {
        boolean bSet = false;
        fMappedBitSet ans;

        // Lookup passes false so a query never allocates a page.
        ans = findBitSet(anObject, false);

        if (ans != null)
        {
            bSet = ans.isSet(anObject);
        }
        return bSet;
    }

    public synchronized boolean clear(Long anObject)
    {
        boolean ans = false;
        if(!mappedBitSets.isEmpty())
        {
            fMappedBitSet bitSet = findBitSet(anObject, false);
            if (bitSet != null)
            {
                ans = bitSet.isSet(anObject);
                if (ans)
                {
                    bitSet.clear(anObject);
                    bitCount--;
                }

                // An emptied page is dropped only when other pages remain; the sole page is kept
                // in the list.
                if (bitSet.isEmpty() )
                {
                    if (mappedBitSets.size() > 1)
                    {
                        resetBitSet(bitSet);
                        emptyBitSet(bitSet);
                    }
                }
            }
        }
        return ans;
    }

    void clearAll()
    {
        // Each page is zeroed before being released to the subclass, and the count is then reset
        // to 0.
        while (!mappedBitSets.isEmpty())
        {
            fMappedBitSet bitSet = mappedBitSets.remove(0);
            bitSet.clearAll();
            releaseBuffer(bitSet);
        }
        bitCount = 0;
    }

    public Iterator<Long> iterator()
    {
        // Walks the pages in list order, which gives ascending values.
        return new fLongOrderedQueueIterator(mappedBitSets.iterator());
    }

    fMappedBitSet findBitSet(Long anObject, boolean aCreate)
    {
        fMappedBitSet ans = null;

        /*
         * Get the bitset for the object
         */
        for (fMappedBitSet bit : mappedBitSets)
        {
            long index = bit.getStartOffset();

            // Ranges are half-open: a page at 64 with 64 bits covers 64 through 127.
            if (index <= anObject && anObject < index + bit.size())
            {
                return bit;
            }
        }

        /*
         * If still not found create ONLY if (aCreate = true)
         */

        if (aCreate)
        {
            /*
             * If the only set is empty, release it before creating a new one
             */
            if (mappedBitSets.size() == 1)
            {
                // A lone empty page is removed before creating, so it does not stay in the list
                // beside the new page.
                fMappedBitSet tmp = mappedBitSets.get(0);
                if (tmp.isEmpty())
                {
                    resetBitSet(tmp);
                    emptyBitSet(tmp);
                }
            }

            // The subclass decides the start offset of the new page that covers the value.
            ans = create(anObject);

            boolean needToSort = false;

            if (mappedBitSets.size() > 0)
            {
                // Appending keeps the list ordered when the new page starts above the current last
                // page; otherwise the whole list is re-sorted.
                if (mappedBitSets.get(mappedBitSets.size() - 1).getStartOffset() > ans.getStartOffset())
                {
                    needToSort = true;
                }
            }

            mappedBitSets.add(ans);

            if (needToSort)
            {
                Collections.sort(mappedBitSets, sComparator);
            }
        }

        return ans;
    }

    private synchronized void resetBitSet(fMappedBitSet m)
    {
        if(!m.isEmpty())
        {
            // A page removed while it still holds bits takes its bits out of the cached count,
            // which keeps bitCount equal to what the list holds.
            bitCount -= m.bitSetCount();
        }
        
        mappedBitSets.remove(m);
    }

    /**
     * Returns a page whose range covers the given value, as findBitSet relies on.
     */
    protected abstract fMappedBitSet create(long startOffset);

    protected abstract void releaseBuffer(fMappedBitSet aSet);

    protected abstract void emptyBitSet(fMappedBitSet aSet);

    public abstract T getMetaData(long aPosition);

    public abstract void putMetaData(long aPosition, T aT);

    public abstract byte[] packMetaData(fMappedBitSet aSet) throws IOException;

    public abstract void unpackMetaData(fMappedBitSet aSet, byte[] aByte) throws IOException;

    /**
     * Each page goes out in list order as its start offset, its packed words and its metadata
     * bytes.
     */
    public void writeExternal(fLongOrderedQueueSerialize aSerialize) throws Exception
    {
        for (fMappedBitSet b : mappedBitSets)
        {
            aSerialize.writePage(b.getStartOffset(), b.pack(), packMetaData(b));
        }
    }

    public synchronized void readExternal(fLongOrderedQueueDeserialize aDeserialize) throws IOException
    {
        // Finds or creates the page covering the stored start offset, then overwrites its words
        // from the beginning with the stored identifiers.
        fMappedBitSet bitSet = findBitSet(aDeserialize.getStartOffset(), true);

        bitSet.unpack(aDeserialize.getIdentifiers());
        unpackMetaData(bitSet, aDeserialize.getMetaData());
        
        // The restored bits bypass offer, so the total is recounted from all pages.
        bitCount = calcSize();
    }

    @Override
    public boolean isEmpty()
    {
        int b = 0;
        fMappedBitSet tmp;
        // Empty pages are dropped from the front as a side effect; b stays 0, so each pass looks
        // at the current head.
        while (!mappedBitSets.isEmpty())
        {
            tmp = mappedBitSets.get(b);
            if(tmp.isEmpty())
            {
                resetBitSet(tmp);
                emptyBitSet(tmp);
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean contains(Object anObject)
    {
        return anObject instanceof Long ? contains((Long) anObject) : false;
    }

    @Override
    public boolean remove(Object anObject)
    {
        return anObject instanceof Long ? clear((Long) anObject) : false;
    }

    @Override
    public boolean containsAll(Collection<?> aCol)
    {
        boolean ans = true;
        for (Object t : aCol)
        {
            // This goes through contains(Object), so any non-Long element makes the result false.
            if (!contains(t))
            {
                return false;
            }
        }

        return ans;
    }

    @Override
    public void clear()
    {
        clearAll();
    }

    private static class MapComparator implements Comparator<fMappedBitSet>, Serializable
    {
        public int compare(fMappedBitSet aM1, fMappedBitSet aM2)
        {
            return Long.compare(aM1.getStartOffset(), aM2.getStartOffset());
        }
    }
}
