/*
 * Splits large file-backed pages into fixed-size small windows and serves them as pages through
 * the fMemoryAllocator interface. Large pages come from an inner fMemoryPageManager over an
 * fMemoryPageFileAllocator, and all of them are allocated up front into a map keyed by id. A
 * BitSet marks the taken small slots: slot n lies in large page n / pagesPerMap at byte (n %
 * pagesPerMap) × small size + 16. mySlots remembers each window's slot so release can clear it,
 * and extend grows the file by a large page and widens the BitSet.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class fMemoryPageWindowFileAllocator implements fMemoryAllocator
{
    private final int myLargePageRecordSize;
    private final int mySmallPageRecordSize;
    private final int myPagesPerMap;
    private BitSet myAllocatedList;
    private final fMemoryPageFileAllocator myFilePageAllocator;
    private final fMemoryPageManager myManager;
    private final Long2ObjectOpenAddressingHashMap<fPage> myPages;
    private int allocationCount;
    private final IdentityHashMap<fMemoryPageWindow, Integer> mySlots = new IdentityHashMap<fMemoryPageWindow, Integer>();

    public fMemoryPageWindowFileAllocator(String aFileName, int aRecordSize, int aLargePageSize, int initialAllocation) throws Exception
    {

        // A record size of 100 gives a small size of 128; a large size of 5000 holds 39 of these,
        // 4992 bytes, which rounds up to 8192, plus 16 makes 8208.
        mySmallPageRecordSize = fUtilities.findNextPowerOfTwo(aRecordSize);
        // 16 bytes of header space at the start of each large page
        myLargePageRecordSize = fUtilities.findNextPowerOfTwo((aLargePageSize / mySmallPageRecordSize) * mySmallPageRecordSize) + 16;

        if (mySmallPageRecordSize >= myLargePageRecordSize)
        {
            throw new Exception("Invalid page sizes specified, smaller record size must be less than the large page size");
        }
        if (Constants.sDebug)
        {
            Constants.debugMsg("Allocating Large Page Record Sizes : " + myLargePageRecordSize + " With " + initialAllocation + " initial records");
        }
        myFilePageAllocator = new fMemoryPageFileAllocator(aFileName, myLargePageRecordSize, initialAllocation);
        myManager = new fMemoryPageManager(myFilePageAllocator);

        // With the sizes above, (8208 − 16) / 128 gives 64 slots per large page.
        myPagesPerMap = ((myLargePageRecordSize - 16) / mySmallPageRecordSize);

        // Counts the slots in the file as it stands: whole large pages times slots per page.
        int initialRecords = ((int) (myFilePageAllocator.getCurrentSize() / myLargePageRecordSize) * myPagesPerMap);
        // BitSet.size() reports capacity rounded up to a multiple of 64 bits, and
        // initialAllocation and allocate both work from that capacity rather than from
        // initialRecords.
        myAllocatedList = new BitSet(initialRecords);
        if (Constants.sDebug)
        {
            Constants.debugMsg("Allocating Small Page Record Sizes : " + mySmallPageRecordSize + " With " + initialRecords + " initial records");
        }

        myPages = new Long2ObjectOpenAddressingHashMap<fPage>();
        if (Constants.sDebug)
        {
            Constants.debugMsg("Allocating and loading Large Pages");
        }
        Iterator<fPage> pages = myManager.getRecords();
        while (pages.hasNext())
        {
            fPage mappedPage = pages.next();
            if (!mappedPage.isLoaded())
            {
                mappedPage.load();
            }
            myPages.put(mappedPage.getUniqueId(), mappedPage);
        }
        // Each remaining free large page is allocated, so every large page is in myPages and can
        // back windows.
        while (myManager.getFreeListSize() != 0)
        {
            fPage freePage = myManager.allocate();
            myPages.put(freePage.getUniqueId(), freePage);
        }

    }

    /**
     * Closes each large page and logs failures, then closes the inner manager, and closes the file
     * allocator in every case; any failure reaches the caller as an IOException carrying only the
     * message.
     */
    public void close() throws IOException
    {
        try
        {
            try
            {
                Iterator<fPage> pages = myPages.iterator();
                while (pages.hasNext())
                {
                    fPage mappedPage = pages.next();

                    try
                    {
                        mappedPage.close();
                    }
                    catch (Exception e)
                    {
                        fConstants.logger.warn(e);
                    }
                }
                try
                {
                    myManager.close();
                }
                catch (Exception e)
                {
                    throw new IOException(e.getMessage());
                }
            }
            finally
            {
                myFilePageAllocator.close();
            }
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public String getName()
    {
        return myFilePageAllocator.getName();
    }

    public int getBufferSize()
    {
        return mySmallPageRecordSize;
    }

    /**
     * Returns false, so a manager above this allocator never unmaps its windows.
     */
    public boolean supportSwapOut()
    {
        return false;
    }
    
    /**
     * Takes the lowest clear slot; when every slot within the BitSet capacity is set, it adds a
     * large page and retries. With 64 slots per page, slot 70 sits in large page 1 at offset 6 ×
     * 128 + 16 = 784. The large page is looked up by an id equal to its file index, which matches
     * the inner manager numbering pages 0, 1, 2 as it makes them.
     */
    public fMemoryPage allocate(long uniqueID) throws IOException
    {
        int nextFree = myAllocatedList.nextClearBit(0);
        if (nextFree == myAllocatedList.size())
        {
            if (Constants.sDebug)
            {
                Constants.debugMsg("No free space, allocating Large Page");
            }
            extend();
            return allocate(uniqueID);
        }
        myAllocatedList.set(nextFree);

        int offset = ((nextFree % myPagesPerMap) * mySmallPageRecordSize) + 16;
        long fileIndex = nextFree / myPagesPerMap;
        if (myPages.size() - 1 < fileIndex)
        {
            extend();
        }
        fPage owningPage = myPages.get(fileIndex);
        allocationCount++;

        fMemoryPageWindow window = new fMemoryPageWindow((fMemoryPage) owningPage, uniqueID, this, offset, mySmallPageRecordSize);
        // Keyed by object identity, so release finds the slot of exactly this window.
        mySlots.put(window, nextFree);
        return window;
    }

    public boolean reload()
    {
        return myFilePageAllocator.reload();
    }

    public int bufferSize()
    {
        return mySmallPageRecordSize;
    }

    /**
     * Returns the BitSet capacity, which is the number of slots a manager may ask for at start.
     */
    public int initialAllocation()
    {
        return myAllocatedList.size();
    }

    /**
     * Allocates one large page through the inner manager, which grows the file if it has none
     * free, then takes any further free ones. It then rebuilds the BitSet from the new file size
     * divided by the small size, keeping the old bits, and returns how much the capacity grew.
     */
    public long extend() throws IOException
    {
        int before = myAllocatedList.size();
        fPage page = myManager.allocate();
        myPages.put(page.getUniqueId(), page);
        while (myManager.getFreeListSize() != 0)
        {
            fPage freePage = myManager.allocate();
            myPages.put(freePage.getUniqueId(), freePage);
        }
        BitSet newAlloc = new BitSet((int) (myFilePageAllocator.getCurrentSize() / mySmallPageRecordSize));
        newAlloc.or(myAllocatedList);
        // Bits from the old capacity onward are cleared so the new slots start free.
        newAlloc.clear(myAllocatedList.size(), newAlloc.size());
        myAllocatedList = newAlloc;
        return myAllocatedList.size() - before;
    }

    public void trim(long aMaxTrim) throws IOException
    {
    }

    @Override
    public int allocated()
    {
        return allocationCount;
    }

    private ByteBuffer allocate() throws IOException
    {
        return null;

    }


    /**
     * The count drops for any page, but a slot is cleared only for a window this allocator created
     * and still has on record.
     */
    public void release(fPage aPage) throws IOException
    {
        allocationCount--;
        if (aPage instanceof fMemoryPageWindow)
        {
            fMemoryPageWindow mapped = (fMemoryPageWindow) aPage;
            Integer slot = mySlots.remove(mapped);
            if (slot != null)
            {
                myAllocatedList.clear(slot);
            }
        }
    }

    @Override
    public long unMapIdlePages()
    {
        return myManager.unMapIdlePages();
    }

    @Override
    public void compact() throws IOException
    {
        myManager.compact();
        
    }

    @Override
    public int getUsableBufferSize()
    {
        // 16 bytes of each small page are not counted as usable, so 128 leaves 112.
        return mySmallPageRecordSize-16;
    }
}
