package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/**
 * Stores elements in fixed-size pages so that a middle insert only shifts one page. readActive and
 * insertActive cache the page last used for reads and inserts, along with its global index range
 * [min, max). -1 means that cache is invalid.
 */
public class fPageArray<T extends fBaseEventHolder>
{

	private fPage<T>[] pages;
	private int size = 0;
	private final int pageSize;
	private int lastUsedPage = 0;
	private int insertActive = -1;
	private int insertMin = -1;
	private int insertMax = -1;
	private int readActive = -1;
	private int readMin = -1;
	private int readMax = -1;

	fPageArray(int pageSize)
	{
		// Rounds an odd page size up to even, for example 7 becomes 8, so that a split produces
		// two equal halves.
		if (pageSize % 2 == 1)
		{
			pageSize++;
		}

		this.pageSize = pageSize;
		this.pages = new fPage[]
		{ new fPage<>(pageSize) };
	}

	public T remove(int idx)
	{
		if (idx >= size)
		{
			throw new ArrayIndexOutOfBoundsException(idx);
		}

		int pageIndex = idx;

		// Index 0 always lies on page 0, so the read cache is pointed at it directly without a
		// search.
		if (idx == 0)
		{
			readActive = 0;
			readMin = 0;
			readMax = pages[readActive].size();
		}
		else
		{
			pageIndex = setActivePage(idx);
		}

		fBaseEventHolder rc = null;
		if (readActive != -1)
		{
			rc = pages[readActive].remove(pageIndex);

			// Now check if we can release?
			if (pages[readActive].isEmpty() && lastUsedPage != readActive)
			{
				if (pages.length > 1)
				{
					removePage(readActive);
					lastUsedPage--;
				}
			}
		}

		if (rc != null)
		{
			size--;
			readMax--;
			// Removal shifts indices, so the cached insert range is invalidated.
			insertActive = -1;
		}

		return (T) rc;
	}

	public int size()
	{
		return size;
	}

	public void trimToSize()
	{
		int idx = pages.length - 1;

		while (pages[idx].isEmpty() && idx != 0)
		{
			idx--;
		}

		// Trims only when there are trailing empty pages and at least one non-empty page other
		// than page 0.
		if (idx <= 0 || idx >= pages.length - 1)
		{
			// Nothing to change
			return;
		}

		// Want to trim to "idx"
		fPage[] newPages = new fPage[idx + 1];
		System.arraycopy(pages, 0, newPages, 0, idx + 1);
		pages = newPages;
		if (lastUsedPage > idx)
		{
			lastUsedPage = idx;
		}
	}

	public T get(int idx)
	{
		if (idx >= size)
		{
			throw new ArrayIndexOutOfBoundsException(idx);
		}

		int pageIndex = setActivePage(idx);

		if (readActive != -1)
		{
			return pages[readActive].elementAt(pageIndex);
		}
		return null;
	}

	public void removeAll()
	{
		for (int i = 0; i < pages.length; i++)
		{
			pages[i].removeAllElements();
			pages[i] = null;
		}

		pages = new fPage[1];
		pages[0] = new fPage<>(pageSize);
		size = 0;
		readActive = -1;
		insertActive = -1;
		lastUsedPage = 0;
	}

	/**
	 * Returns the index of the first element matching what is being passed in. Will only return
	 * the first index if this element is found more then once!!!!
	 * 
	 * @param element The element to match
	 * @return The index of the element, -1 if it's not found
	 */
	public int indexOf(T element)
	{
		int location = 0;
		for (int pageIdx = 0; pageIdx <= lastUsedPage; pageIdx++)
		{
			fPage page = pages[pageIdx];
			if (!page.isEmpty())
			{
				int idx = page.contains(element);
				if (idx != -1)
				{
					return location + idx;
				}
				else
				{
					location += page.size();
				}
			}
		}

		return -1;
	}

	public void add(T element)
	{
		if (element == null)
		{
			// We don't allow null in our array
			throw new NullPointerException("Expected a value to be added, NULL is not supported");
		}

		if (pages[lastUsedPage].isFull())
		{
			// No space on the last used page so move to the next one
			lastUsedPage++;
			// The page table grows by 10 pre-built pages at a time, so it does not have to be
			// reallocated on every new page.
			if (lastUsedPage == pages.length)
			{
				// Resize and copy
				fPage[] newTmp = new fPage[pages.length + 10];
				System.arraycopy(pages, 0, newTmp, 0, pages.length);

				// Now instantiate new pages ready
				for (int i = pages.length; i < newTmp.length; i++)
				{
					newTmp[i] = new fPage<T>(pageSize);
				}

				pages = newTmp;

			}
		}

		pages[lastUsedPage].add(element);
		size++;
	}

	public void add(T element, int idx)
	{
		if (element == null)
		{
			// We don't allow null in our array
			throw new NullPointerException("Expected a value to be added, NULL is not supported");
		}

		if (idx > size && size > 0)
		{
			// Index is beyond the end of the array
			throw new ArrayIndexOutOfBoundsException(idx + " > " + size);
		}
		int pageIndex = idx;

		if (idx == size)
		{
			add(element);
			return;
		}
		else if (idx == 0)
		{
			insertActive = 0;
			insertMin = 0;
			insertMax = pages[insertActive].size();
		}
		else
		{
			pageIndex = getInsertPage(idx);
		}

		if (insertActive != -1)
		{
			if (pages[insertActive].isFull())
			{
				// Need a split no room
				splitPage(insertActive);

				// Now re-call this method to redetermine the page
				add(element, idx);
			}
			else
			{
				// Easy insert complete
				pages[insertActive].insertElementAt(element, pageIndex);

				insertMax++;
				// insertMax counts global indices, but here it is compared with the per-page size.
				if (insertMax > pageSize)
				{
					// Reset so the next insert will recalc the correct
					// page
					insertActive = -1;
				}

				size++;
				// The insert shifts indices, so the cached read range is invalidated.
				readActive = -1;
			}
		}
	}

	public Object[] removeBlock(int from, int to)
	{
		if (from > size())
		{
			throw new IndexOutOfBoundsException(from + " >= " + size);
		}
		if (to >= size())
		{
			throw new IndexOutOfBoundsException(to + " >= " + size);
		}
		// from and to are both inclusive, so 2..4 removes three elements. Each removal shifts the
		// rest down, so the same index from is removed each time.
		Object[] rc = new Object[to - from + 1];
		int count = 0;
		int writePos = from;
		for (int i = writePos; i <= to; i++)
		{
			rc[count] = remove(from);
			count++;
		}
		return rc;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer("fPageArray{");
		sb.append(" myPageSize=").append(pageSize);
		sb.append(", insertActive=").append(insertActive);
		sb.append(", insertMin=").append(insertMin);
		sb.append(", insertMax=").append(insertMax);
		sb.append(", readActive=").append(readActive);
		sb.append(", readMin=").append(readMin);
		sb.append(", readMax=").append(readMax);
		sb.append('}');
		return sb.toString();
	}

	private void splitPage(int pageIdx)
	{
		fPage page = pages[pageIdx];
		// page.size() equals pageSize here because only full pages are split, so the new page has
		// the same capacity.
		fPage newPage = new fPage(page.size());

		// Copy half data to new page
		System.arraycopy(page.data, page.size() / 2, newPage.data, 0, page.size() / 2);

		// Null out last half of OLD page
		for (int j = page.size() / 2; j < page.size(); j++)
		{
			page.data[j] = null;
		}

		page.endIdx = page.size() / 2;
		newPage.endIdx = page.endIdx;

		// Insert new page
		fPage[] newTmp = new fPage[pages.length + 1];

		if (pageIdx + 1 == pages.length)
		{
			// Means pageIdx is the last page so copy and add at end
			System.arraycopy(pages, 0, newTmp, 0, pageIdx + 1);
			newTmp[pageIdx + 1] = newPage;
		}
		else
		{
			if (pageIdx == 0)
			{
				newTmp[0] = pages[0];
				newTmp[1] = newPage;
			}
			else
			{
				// Copy 0 to pageIdx
				System.arraycopy(pages, 0, newTmp, 0, pageIdx + 1);

				newTmp[pageIdx + 1] = newPage;
			}

			// Now copy rest
			System.arraycopy(pages, pageIdx + 1, newTmp, pageIdx + 2, pages.length - (pageIdx + 1));
		}

		pages = newTmp;

		// Update Trackers
		lastUsedPage++;
		readActive = -1;
		insertActive = -1;

	}

	private void removePage(int pageIdx)
	{
		fPage[] newPages = new fPage[pages.length - 1];
		if (pageIdx == 0)
		{
			System.arraycopy(pages, 1, newPages, 0, newPages.length);
		}
		else if (pageIdx < newPages.length)
		{

			System.arraycopy(pages, 0, newPages, 0, pageIdx);
			System.arraycopy(pages, pageIdx + 1, newPages, pageIdx, newPages.length - pageIdx);
		}// Last page?
		else
		{
			System.arraycopy(pages, 0, newPages, 0, newPages.length);
		}// End else

		pages = newPages;
	}

	private int getInsertPage(int idx)
	{
		// The cached page is reused while idx stays inside its global range, which saves a walk
		// from page 0.
		if (insertActive == -1 || idx < insertMin || idx >= insertMax)
		{
			// Recalc active page
			insertActive = -1;

			int initIdx = idx;
			int pageIdx = 0;

			while (insertActive == -1 && pageIdx <= lastUsedPage)
			{
				if (initIdx < pages[pageIdx].size())
				{
					// Set details
					insertMin = idx - initIdx;
					insertMax = insertMin + pages[pageIdx].size();
					insertActive = pageIdx;
				}
				else
				{
					initIdx = initIdx - pages[pageIdx].size();
					pageIdx++;

				}
			}
			return initIdx;
		}

		return (idx - insertMin);
	}

	private int setActivePage(int idx)
	{
		if (readActive == -1 || idx < readMin || idx >= readMax)
		{

			// Reset headers
			readActive = -1;

			// Recalc active page
			// First we check if the page we need is the end page, so for a
			// very large array we don't have to walk all the pages
			int initIdx = idx;
			// A read of the last element goes straight to the last non-empty page and does not
			// walk every page.
			if (idx == size - 1)
			{
				// Means the index is at the end of the array. So find the
				// last used page and give it back with the setting.
				if (lastUsedPage >= pages.length)
				{
					lastUsedPage = pages.length - 1;
				}

				// Skip back over empty pages
				while (pages[lastUsedPage].isEmpty() && lastUsedPage > 0)
				{
					lastUsedPage--;
				}

				initIdx = pages[lastUsedPage].size() - 1;

				readActive = lastUsedPage;
				readMin = idx - pages[readActive].size() + 1;
				readMax = idx;

				if (readMax > pageSize)
				{
					readMax = pageSize;
				}
			}
			else
			{
				int pageIdx = 0;
				while (readActive == -1 && pageIdx <= lastUsedPage)
				{
					if (initIdx < pages[pageIdx].size())
					{
						// Set details
						readMin = idx - initIdx;
						readMax = readMin + pages[pageIdx].size();
						readActive = pageIdx;
					}
					else
					{
						initIdx = initIdx - pages[pageIdx].size();
						pageIdx++;
					}
				}
			}
			return initIdx;
		}
		return (idx - readMin);
	}

	public static class fPage<T>
	{

		private final T[] data;
		private int endIdx = 0;

		public fPage(int size)
		{
			// Capacity comes from size. isFull compares data.length with endIdx.
			data = fMemoryManager.getInstance().allocateObjectArray(size, fBaseEventHolder.class);
		}

		public boolean isFull()
		{
			return (data.length == endIdx);
		}

		public void add(T obj)
		{
			data[endIdx] = obj;
			endIdx++;
		}

		public int size()
		{
			return endIdx;
		}

		public T remove(int idx)
		{
			// Get ref
			Object rc = data[idx];

			// Now remove
			if (idx != endIdx - 1)
			{
				// Not the last so must shift data
				System.arraycopy(data, idx + 1, data, idx, data.length - idx - 1);

				endIdx--;
				// Null last index
				data[endIdx] = null;

			}// If not end
			else
			{
				data[idx] = null;
				endIdx--;
			}// Last element
			return ((T) rc);
		}

		public boolean isEmpty()
		{
			return (endIdx == 0);
		}

		public T elementAt(int idx)
		{
			return data[idx];
		}

		public void removeAllElements()
		{
			for (int i = 0; i < data.length; i++)
			{
				data[i] = null;
			}
			endIdx = 0;
		}

		public int contains(Object obj)
		{
			for (int i = 0; i < endIdx; i++)
			{
				if (data[i].equals(obj))
				{
					return i;
				}
			}
			return -1;
		}

		public void insertElementAt(T element, int idx)
		{
			// Requires endIdx < data.length. Callers check isFull first, because a full page would
			// overflow the array.
			System.arraycopy(data, idx, data, idx + 1, (endIdx - idx));
			data[idx] = element;
			endIdx++;
		}
	}
}
