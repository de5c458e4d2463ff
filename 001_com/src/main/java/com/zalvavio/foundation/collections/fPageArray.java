package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.util.NoSuchElementException;

/**
 * A Page Array is a Vector-like collection that stores data in blocks to
 * prevent the issue of resizing large data structures. Elements ordering
 * will be kept as per a normal Vector.<br>
 * @see com.zalvavio.foundation.collections.fVector
 */
public class fPageArray<T extends SortedObject> implements fVector<T>
{
	/**
	 * Pages 0 to lastUsedPage hold elements in order; pages are filled at the end by addElement
	 * and in the middle by splitting.
	 */
	private fPage[] myData;
	private final int myPageSize;
	private int size=0;
	private int lastUsedPage=0;
	
	/**
	 * The caches map a global index range [min, max) to one page so that repeated nearby accesses
	 * skip the page scan; -1 means no page is cached.
	 */
	private int insertActive=-1;
	private int insertMin=-1;
	private int insertMax=-1;
	private int readActive=-1;
	private int readMin=-1;
	private int readMax=-1;
	
	/**
	 * Constructor for a one page PageArray
	 * @param aPageSize The size of a page for the Array to use
	 */
	fPageArray(int aPageSize)
	{
		this(aPageSize, 1);
	}
	
	/**
	 * Constructor for a PageArray
	 * @param aPageSize The size of a page for the Array to use
	 * @param numPages The number of pages to create up front
	 */
	private fPageArray(int aPageSize, int numPages)
	{
		// An odd page size is rounded up to even, so splitting a full page gives two equal halves;
		// 7 becomes 8, which splits into 4 and 4.
		this.myPageSize=((aPageSize) % 2==1)?aPageSize+1:aPageSize;
		myData=new fPage[numPages];
		for (int i=0;i<myData.length;i++)
		{
			myData[i]=new fPage<T>(myPageSize);
		}
	}
	
	
	/**
	 * Remove an element from the Array
	 * @param index The index to remove
	 * @return T The element that has been removed or null if index is not found
	 */
	public T remove(int index) {
		if (index >= size)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		int offset=index;
		if (index==0)
		{
			// Index 0 always sits in page 0 at offset 0, so no search is needed.
			readActive=0;
			readMin=0;
			readMax=myData[readActive].size();
		}
		else
		{
			offset=setActivePage(index);
		}
		SortedObject tmp=null;
		if (readActive!=-1)
		{
			tmp=(SortedObject)myData[readActive].remove(offset);
			// An empty page is removed only if it is not the current end page and is not the only
			// page.
			if ((myData[readActive].isEmpty())&&(lastUsedPage!=readActive) && (myData.length>1))
			{
				removePage(readActive);
				// The decrement also runs when the removed page lies after lastUsedPage, which can
				// push the index below the real last page.
				lastUsedPage-=1;
			}
		}
		if (tmp!=null)
		{
			size--;
			readMax--;
			// Removing elements shifts the global index ranges, so the insert cache is dropped;
			// the read cache is only narrowed, by decrementing readMax.
			insertActive=-1;
		}
		return (T)tmp;
	}
	
	/**
	 * Return the size of the Array
	 * @return int The size of this Array
	 */
	public int size()
	{
		return size;
	}
	
	/**
	 * Attempts to trim the Ordered List to the size of the underlying data
	 */
	public void trimToSize() {
		int lastValidPage=myData.length-1;
		// Page 0 is always kept, even when it is empty.
		while ((myData[lastValidPage].isEmpty())&&(lastValidPage!=0))
		{
			lastValidPage--;
		}
		// If only page 0 is left, the array is not shrunk to one page.
		if ((lastValidPage>0)&&(lastValidPage<myData.length-1))
		{
			fPage[] tmp = new fPage[lastValidPage+1];
			System.arraycopy(myData, 0, tmp, 0, lastValidPage+1);
			myData=tmp;
			if (lastUsedPage>lastValidPage) lastUsedPage=lastValidPage;
		}
	}

	/**
	 * Retrieve the data from the array.
	 * 
	 * @param aIdx The index to retreive the data from
	 * @return The object stored at that location
	 */
	public SortedObject get(int aIdx)
	{
		if (aIdx >= size)
		{
			throw new ArrayIndexOutOfBoundsException(aIdx);
		}		
		return (SortedObject)elementAt(aIdx);
	}

	/**
	 * Retrieve the data from the array.
	 * 
	 * @param index The index to retreive the data from
	 * @return The object stored at that location
	 */
	public T elementAt(int index) {
		if (index >= size)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		int offset=setActivePage(index);
		if (readActive!=-1)
		{
			return (T)myData[readActive].elementAt(offset);
		}
		return null;
	}

	/**
	 * Return the last element in the Array
	 * @return T The last element in the Array
	 */
	public T lastElement() {
		if (size() == 0)
		{
			throw new NoSuchElementException();
		}
        // offset is not used.
        int offset = size-1;
        try
        {
            // If elementAt fails for this index, the retry at size-1 is attempted once more before
            // null is returned.
            return (T)elementAt(size-1);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            if (size != 0) return (T)elementAt(size-1);
            return null;
        }
	}


	/**
	 * Removes an element at a given index
	 * 
	 * @param index
	 *            The index to remove
	 */
	public void removeElementAt(int index) {
		if (index >= size())
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		remove(index);
		insertActive=-1;
	}

	/**
	 * Removes all elements from the Array
	 */
	public void removeAllElements() {
		for (int i=0;i<myData.length;i++)
		{
			myData[i].removeAllElements();
			// Each page is cleared before being released; fPage arrays come from fMemoryManager.
			myData[i]=null;
		}
		myData=new fPage[1];
		myData[0]=new fPage<T>(myPageSize);
		size=0;
		readActive=-1;
		insertActive=-1;
		lastUsedPage=0;
	}

	/**
	 * Returns the index of an element within the Array
	 * @param data the object to look for on the array
	 * @return int The index of the object, -1 if not found.
	 */
	public int indexOf(Object data) {
		int offset=-1;
		fPage tmp=null;
		int gidx=0;
		// Empty pages are skipped, and their size is zero, so the global offset gidx stays
		// correct.
		for (int i=0;i<=lastUsedPage;i++)
		{
			tmp=myData[i];
			if (!tmp.isEmpty())
			{
				offset=tmp.contains(data);
				if (offset!=-1)
				{
					return offset+gidx;
				}
				gidx+=tmp.size();
			}
		}
		return -1;
	}

	/**
	 * Add a custom object to the Array
	 * @param aData the object to add
	 */
	public void addElement(T aData) {
		if (aData==null)
		{
			throw new NullPointerException("Expected a value to be added, NULL is not supported");
		}
		if (myData[lastUsedPage].isFull())
		{
			// Appending only ever moves forward to the next page, so free space in earlier pages
			// left by removals is not reused.
			lastUsedPage++;
			if (lastUsedPage==myData.length)
			{
				// The page array grows by 10 pages at a time, and the new pages are allocated up
				// front.
				fPage[] tmp = new fPage[myData.length+10];
				System.arraycopy(myData, 0, tmp, 0, myData.length);
				for (int i=myData.length;i<tmp.length;i++)
				{
					tmp[i]=new fPage<T>(myPageSize);
				}
				myData=tmp;
			}
		}
		myData[lastUsedPage].add(aData);
		size++;
	}


    @Override
	public void insertElementAt(T aData, int aLocation)
	{
		if (aData==null)
		{
			throw new NullPointerException("Expected a value to be added, NULL is not supported");
		}
		// When the array is empty, any location is accepted.
		if (aLocation>size && size>0)
		{
			throw new ArrayIndexOutOfBoundsException(aLocation + " > " + size);
		}
		int offset=aLocation;
		// Inserting at the end is the same as appending.
		if (aLocation==size)
		{
			addElement(aData);
			return;
		}
		else 
		{
			if (aLocation==0)
			{
				insertActive=0;
				insertMin=0;
				insertMax=myData[0].size();
			}
			else
			{
				offset=getInsertPage(aLocation);
			}
		}
		if (insertActive!=-1)
		{
			if (myData[insertActive].isFull())
			{
				// splitPage clears both caches, so the recursive call searches again and finds a
				// page with room.
				splitPage(insertActive);
				// OK now we have two pages that have the data in question
				insertElementAt(aData, aLocation);
			}
			else
			{
				myData[insertActive].insertElementAt(aData, offset);
				insertMax++;
				// Once the cached range is wider than one page it can no longer map correctly, so
				// the cache is dropped.
				if (insertMax>myPageSize)
				{
					insertActive=-1;
				}
				readActive=-1;
				size++;
			}
		}
	}

	/**
	 * Remove a block of data from the collection
	 * @param from The First index to remove
	 * @param to The Last Index to remove
	 */
	public void removeBlock(int from, int to) 
	{
		if (from>size()) throw new IndexOutOfBoundsException(from + " >= " + size);
		if (to>=size()) throw new IndexOutOfBoundsException(to + " >= " + size);
		// Each remove shifts later elements down, so index from is removed to-from+1 times;
		// from=2, to=4 removes three elements.
		for (int i = from; i <= to; i++)
		{
			remove(from);
		}
	}

	/**
	 * Extract a block of data from the collection
	 * @param from The First index to remove
	 * @param to The Last Index to remove
	 */
	public Object[] extractBlock(int from, int to) 
	{
		if (from>size()) throw new IndexOutOfBoundsException(from + " >= " + size);
		if (to>=size()) throw new IndexOutOfBoundsException(to + " >= " + size);
		Object[] res = new Object[to-from+1];
		int id = 0;
		for (int i = from; i <= to; i++)
		{
			// As with removeBlock, each element taken at from closes the gap behind it.
			res[id] = remove(from);
			id++;
		}
		return res;
	}

	private void splitPage(int aPageIdx)
	{
		fPage tmp=myData[aPageIdx];
		// The new page gets the full page size, so it has free room after taking half the
		// elements.
		fPage tmp2=new fPage(tmp.size());
		System.arraycopy(tmp.myData, tmp.size()/2, tmp2.myData, 0, tmp.size()/2);
		for (int i=(tmp.size()/2);i<tmp.size();i++)
		{
			tmp.myData[i]=null;
		}
		// Both halves hold size/2 elements; with the page sizes kept even, nothing is lost.
		tmp.endIdx=tmp.size()/2;
		tmp2.endIdx=tmp.endIdx;
		fPage[] tmp3 = new fPage[myData.length+1];
		if (aPageIdx+1==myData.length)
		{
			System.arraycopy(myData, 0, tmp3, 0, aPageIdx+1);
			tmp3[aPageIdx+1]=tmp2;			
		}
		else
		{
			if (aPageIdx==0)
			{
				tmp3[0]=myData[0];
				tmp3[1]=tmp2;
				System.arraycopy(myData, aPageIdx+1, tmp3, aPageIdx+2, myData.length-(aPageIdx+1));
			}
			else
			{
				System.arraycopy(myData, 0, tmp3, 0, aPageIdx+1);
				tmp3[aPageIdx+1]=tmp2;
				System.arraycopy(myData, aPageIdx+1, tmp3, aPageIdx+2, myData.length-(aPageIdx+1));
			}
		}
		myData=tmp3;
		// A split adds a page in the middle of the used range, so the last used index moves one
		// page on.
		lastUsedPage++;
		readActive=-1;
		insertActive=-1;
	}

	private void removePage(int aPageIdx)
	{
		fPage[] tmp = new fPage[myData.length-1];
		if (aPageIdx==0)
		{
			System.arraycopy(myData, 1, tmp, 0, tmp.length);
		}
		else 
		{
			if (aPageIdx<tmp.length)
			{
				System.arraycopy(myData, 0, tmp, 0, aPageIdx);
				System.arraycopy(myData, aPageIdx+1, tmp, aPageIdx, tmp.length-aPageIdx);
			}
			else
			{
				System.arraycopy(myData, 0, tmp, 0, tmp.length);				
			}
		}
		myData=tmp;
	}

	private int getInsertPage(int aOffset)
	{
		if ((insertActive!=-1) && ((aOffset>=insertMin) && (aOffset<insertMax)))
		{
			return aOffset-insertMin;
		}
		else
		{
			insertActive=-1;
		}
		int offset=aOffset;
		int i=0;
		while ((insertActive==-1) && (i<=lastUsedPage))
		{
			if (offset<myData[i].size())
			{
				insertMin=aOffset-offset;
				insertMax=insertMin+myData[i].size();
				insertActive=i;
			}
			else
			{
				offset-=myData[i].size();
				i++;
			}
		}
		// If no page covers aOffset, insertActive stays -1 and the caller inserts nothing.
		return offset;
	}

	private int setActivePage(int aOffset)
	{
		if ((readActive!=-1) && ((aOffset>=readMin) && (aOffset<readMax)))
		{
			return aOffset-readMin;
		}
		else
		{
			readActive=-1;
		}
		int offset=aOffset;
		// The last index is served from the last non-empty page, and the trailing empty pages are
		// skipped.
		if (aOffset==size-1)
		{
			if (lastUsedPage>=myData.length) lastUsedPage=myData.length-1;
			while (myData[lastUsedPage].isEmpty() && (lastUsedPage>0))
			{
				lastUsedPage--;
			}
			offset=myData[lastUsedPage].size()-1;
			readActive=lastUsedPage;
			// For the last page holding n elements, readMin is aOffset-n+1; with aOffset 9 and n 4
			// it is 6.
			readMin=aOffset-myData[lastUsedPage].size()+1;
			// readMax is set to aOffset, not aOffset+1, so the last index itself misses the cache
			// on the next access.
			readMax=aOffset;
			if (readMax>myPageSize) readMax=myPageSize;
		}
		else
		{
			int i=0;
			while ((readActive==-1) && (i<=lastUsedPage))
			{
				if (offset<myData[i].size())
				{
					readMin=aOffset-offset;
					readMax=readMin+myData[i].size();
					readActive=i;
				}
				else
				{
					offset-=myData[i].size();
					i++;
				}
			}			
		}
		// If no page covers aOffset, readActive stays -1 and the callers return null.
		return offset;
	}

	/**
	 * This class represents a Page of data within the PageArray. 
	 * 
	 * @param <T>
	 *            The data type to store
	 */
	public static class fPage<T>
	{
        private final Object[] myData;
		private int endIdx=0;
		
		/**
		 * Create a new Page of the correct Size
		 * @param aSize The size for this page
		 */
		public fPage(int aSize)
		{
            myData = fMemoryManager.getInstance().allocateObjectArray(aSize);
		}

		/**
		 * Returns boolean indicating if the page is full
		 * @return boolean if the page full
		 */
		public boolean isFull()
		{
			return myData.length==endIdx;
		}
		
		/**
		 * Add a Value to the end of the page
		 * @param aValue the value to add
		 */
		public void add(T aValue)
		{
			myData[endIdx]=aValue;
			endIdx++;
		}
		
		/**
		 * Return the size of the Page
		 * @return int the size of the page
		 */
		public int size()
		{
			return endIdx;
		}
		
		/**
		 * Remove an element from the page 
		 * @param offset The offset into this page to remove the value
		 * @return The object that has been removed or null if offset is not found
		 */
		@SuppressWarnings("unchecked")
		public T remove(int offset)
		{
			Object tmp=myData[offset];
			if (offset!=endIdx-1)
			{
				// Shifts the whole tail up to the array length, not only up to endIdx, which is
				// safe because slots beyond endIdx are null.
				System.arraycopy(myData, offset+1, myData, offset, myData.length-offset-1);
				endIdx--;
				myData[endIdx]=null;								
			}
			else 
			{
				myData[offset]=null;
				endIdx--;
			}
			return (T)tmp;
		}
		
		/**
		 * Returns boolean indicating if this page of data is empty or not
		 * @return boolean true if it contains no data
		 */
		public boolean isEmpty()
		{
			return endIdx==0;
		}
		
		/**
		 * Return the object which is found at the position requested
		 * @param offset The requested offset
		 * @return The object from the Page
		 */
		@SuppressWarnings("unchecked")
		public T elementAt(int offset)
		{
			return (T)myData[offset];
		}
		
		/**
		 * Removes all elements from this page of data
		 */
		public void removeAllElements()
		{
			for (int i=0;i<myData.length;i++)
			{
				myData[i]=null;
			}
			endIdx=0;
		}
		
		/**
		 * Determine if this page contains the requested item.
		 * 
		 * @param data
		 *            The data to find
		 * @return The position that it is found, -1 if not found
		 */
		public int contains(Object data)
		{
			for (int i=0;i<endIdx;i++)
			{
				// Uses equals on data, so a null argument throws NullPointerException when the
				// page is not empty.
				if (data.equals(myData[i]))
				{
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Insert an element into this Page
		 * @param aValue the value to place into the Page
		 * @param aPosition the place in the page to place the value
		 */
		public void insertElementAt(T aValue, int aPosition)
		{
			// The caller must make sure the page is not full, or the shift runs past the end of
			// the array.
			System.arraycopy(myData, aPosition, myData, aPosition+1, endIdx-aPosition);
			myData[aPosition]=aValue;
			endIdx++;
		}
	}
}
