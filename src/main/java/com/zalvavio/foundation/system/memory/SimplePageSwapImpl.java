/*
 * Frees memory by swapping out idle pages. scanMapManagers measures how much direct memory is
 * free. When the scan is forced or the free share is below myPercentFree, it asks each manager,
 * fewest used pages first, to unmap its idle pages. unmap tests a single Swapable, swapping it out
 * only if it is swapped in and idle longer than myIdleTime milliseconds.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Simple PageSwapped implementation, unmaps pages which haven't been
 * accessed for the given idle period, pages are only unmapped when memory
 * is running low or when a scan is forced
 */
final public class SimplePageSwapImpl implements fPageSwapOutManager
{
	private final static Comparator<fMemoryPageManager> myComparitor = new ManagerComparatorBySize();
	private final ArrayList<fMemoryPageManager> myWorkingList;
	private final float myPercentFree;
	private final long myIdleTime;

	public SimplePageSwapImpl(float aPercentFree, long aIdleTime)
	{
		myIdleTime = aIdleTime;
		myPercentFree = aPercentFree;
		myWorkingList = new ArrayList<fMemoryPageManager>();
		Constants.log("Initiating simple page management. Pages will be released after " + (myIdleTime / 1000) + " seconds");
	}


	public void scanMapManagers(LinkedList<fMemoryPageManager> managers, boolean force)
	{
		// percentage of direct memory still free
		final double percent = (fOffHeapAllocator.getAllocator().getTotalDirectMemory() - fOffHeapAllocator.getAllocator().getUsedDirectMemory()) * 100D / fOffHeapAllocator.getAllocator().getTotalDirectMemory();
		// Example: a total of 1000 with 900 used gives 10 percent free, so a threshold of 20
		// triggers a scan.
		if (force || percent < myPercentFree)
		{
			// ordered by used list size, smallest first
			myWorkingList.addAll(managers);
			// myWorkingList is shared across calls and is cleared after each scan.
			Collections.sort(myWorkingList, myComparitor);

			long unmapped = 0;
			for (fMemoryPageManager f : myWorkingList)
			{
				if (f != null)
				{
					unmapped += f.unMapIdlePages();
				}
			}
			myWorkingList.clear();

			// Integer division, so a total below 1048576 logs as 0MB.
			if (unmapped != 0) Constants.log("Paged out " + unmapped / (1024 * 1024) + "MB of Memory Mapped file memory back");
		}
	}

	public boolean unmap(Swapable s) throws IOException
	{
		// Example: with access time 1000 and idle time 5000, the page is swapped out at time 7000
		// but not at 6000, because the test is strict.
		if (s.isSwappedIn() && ((s.getAccessTime() + myIdleTime) < fTimer.currentTimeMillis()))
		{
			s.swapOut();
			if (Constants.sDebug) Constants.debugMsg("Swapping out idle " + s.toString());
			return true;
		} else
		{
			return false;
		}
	}

	private final static class ManagerComparatorBySize implements Comparator<fMemoryPageManager>, Serializable
	{
		public int compare(fMemoryPageManager o1, fMemoryPageManager o2)
		{
			return o1.getUsedListSize() - o2.getUsedListSize();
		}
	};
}
