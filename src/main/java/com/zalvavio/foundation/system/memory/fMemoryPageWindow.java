/*
 * Serves as a page that is a slice of a larger fMemoryPage: it shares the lower page's map, sits
 * at a fixed offset within it, and passes access time and activity checks to the lower page. When
 * the lower page is swapped in again, swapIn takes its map and works out this slice's address from
 * the map's base plus the offset.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

public class fMemoryPageWindow extends fMemoryPage
{

    private final int myPageIndex;
    private final fMemoryPage myLowerMap;

    public fMemoryPageWindow(fMemoryPage aLowerMap, long aUniqueId, fMemoryAllocator anAllocator, int anIndex, int aSize)
    {
        super(aLowerMap.myMap, aUniqueId, anAllocator, anIndex, aSize, 0L);
        myPageIndex = anIndex;
        myLowerMap = aLowerMap;
    }

    @Override
    public boolean isActive()
    {
        // If the lower page is not swapped in, the window swaps itself in first; a failure is
        // logged and the active check still runs.
        if (!myLowerMap.isSwappedIn())
        {
            try
            {
                swapIn();
            }
            catch (IOException e)
            {
                fConstants.logger.warn(e);
            }
        }
        return isActive && myLowerMap.isActive();
    }

    public long getAccessTime()
    {
        return myLowerMap.myLastAccessTime;
    }

    public void setAccessTime(long anAccessTime)
    {
        myLowerMap.setAccessTime(anAccessTime);
    }

    @Override
    public boolean swapIn() throws IOException
    {
        if (myLowerMap == null)
        {
            return false;
        }
        // While the window still holds the lower page's map object, the lower page must swap in
        // first, and a false result from it ends the call.
        if (myMap == myLowerMap.myMap)
        {
            if (!myLowerMap.swapIn())
            {
                return false;
            }
        }
        myMap = myLowerMap.myMap;
        try
        {
            // The address is the map's base address, read by reflection, plus this window's
            // offset; a failure is logged and the method still returns true.
            myAddress = (Long) addressMethod.invoke(myMap) + myMapOffset;
            super.swapIn();
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
        return true;
    }

    public String getName()
    {
        return "fMemoryPageWindow";
    }

    public int getIndex()
    {
        return myPageIndex;
    }

    /**
     * The data lives in the lower page, so the window has nothing of its own to load or force.
     */
    public boolean isLoaded() throws IOException
    {
        return true;
    }

    @Override
    public void load() throws IOException
    {

    }

    @Override
    public void force() throws IOException
    {

    }

}
