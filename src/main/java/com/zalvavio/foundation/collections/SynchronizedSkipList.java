package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/**
 * Holds fBaseEventHolder entries in ascending getKey() order inside an fPageArray. Every public
 * method synchronizes on this list.
 */
public class SynchronizedSkipList<T extends fBaseEventHolder>
{

	private final fPageArray<T> pageArray;

	public SynchronizedSkipList(int pageSize)
	{
		pageArray = new fPageArray<T>(pageSize);
	}

	/**
	 * Returns the number of components in this Skip List
	 * 
	 * @return the number of components in this Skip List
	 */
	public synchronized int size()
	{
		return pageArray.size();
	}

	public synchronized void trimToSize()
	{
		pageArray.trimToSize();
	}

	/**
	 * Returns one less than the index of the first element whose key is at least bid. The result
	 * is -1 when that element is first. With one or no elements it always returns 0.
	 */
	public synchronized int findPreviousNearest(long bid)
	{
		int idx = 0;

		if (pageArray.size() > 1)
		{
			idx = nearestPreviousLookup(bid, 0, pageArray.size());
		}

		return idx;
	}

	private int nearestPreviousLookup(long bid, int min, int max)
	{
		if (max - min < 5)
		{
			// Switch to a linear lookup for a small range
			for (int i = min; i < max; i++)
			{
				int rc = compare(pageArray.get(i), bid);
				
				if (rc == 1)
				{
					// Returns the index just before the first greater key.
					return i - 1;
				}
				
				if (rc == 0)
				{
					return i - 1;				
				}
			}

			return max - 1;
		}
		else
		{
			// Get the midpoint
			int mid = ((max - min) / 2) + min;

			int rc = compare(pageArray.get(mid), bid);

			if (rc == -1)
			{
				return nearestPreviousLookup(bid, mid, max);
			}			
			else if (rc == 0)
			{
				return mid - 1;
			}
			else
			{
				return nearestPreviousLookup(bid, min, mid);
			}
		}
	}

	/**
	 * Returns the index of the first element whose key is at least bid, or size if there is none.
	 * With one or no elements it returns 0.
	 */
	public synchronized int findNextNearest(long bid)
	{
		int idx = 0;

		if (pageArray.size() > 1)
		{
			idx = nearestNextLookup(bid, 0, pageArray.size());
		}

		return idx;
	}

	private int nearestNextLookup(long bid, int min, int max)
	{
		if (max - min < 5)
		{
			// Switch to a linear lookup for a small range
			for (int i = min; i < max; i++)
			{
				int rc = compare(pageArray.get(i), bid);
				if (rc != -1)
				{
					return i;				
				}
			}

			return max;
		}
		else
		{
			// Get the midpoint
			int mid = ((max - min) / 2) + min;

			int rc = compare(pageArray.get(mid), bid);

			if (rc == -1)
			{
				return nearestNextLookup(bid, mid, max);
			}			
			else if (rc == 0)
			{
				return mid;
			}
			else
			{
				return nearestNextLookup(bid, min, mid);
			}
		}
	}

	/**
	 * Returns the component at a position
	 * 
	 * @param pos the index of the object to return
	 * @return the component at that position
	 */
	public synchronized T elementAt(int pos)
	{
		return pageArray.get(pos);
	}

	/**
	 * Adds the specified component to this list, increasing its size by one.
	 * It will be inserted into the correct place based on it's key.
	 * 
	 * @param element the component to be added
	 * @throws Exception if an object with the given key already exists.
	 */
	public synchronized void add(T element) throws Exception
	{
		// Appending past the last key or prepending before the first skips the search, so
		// ascending inserts cost no lookup.
		if (size() > 0)
		{
			if (compare(pageArray.get(size() - 1), element) < 0)
			{
				pageArray.add(element);
				return;
			}
			else if (compare(element, elementAt(0)) < 0)
			{
				pageArray.add(element, 0);
				return;
			}
		}

		int insertAt = insertIndex(element);

		// indexLookup throws on a duplicate key and otherwise returns a value of 0 or more, so
		// this check always passes.
		if (insertAt >= 0)
		{
			pageArray.add(element, insertAt);
		}
	}

	private int insertIndex(T obj) throws Exception
	{
		if (pageArray.size() == 0) return 0;
		return indexLookup(obj, 0, pageArray.size());
	}

	private int indexLookup(T obj, int min, int max) throws Exception
	{		
		if (max - min < 5)
		{
			// Switch to a linear lookup for a small range
			for (int i = min; i < max; i++)
			{
				int rc = compare(pageArray.get(i),obj.getKey());
				if (rc == 0)
				{
					throw new Exception("Duplicates not allowed");
				}
				else if (rc == 1)
				{
					return i;				
				}
			}

			// max is returned because every key in the range is smaller, so the new element goes
			// after them.
			return max;
		}
		else
		{
			// Get the midpoint
			int mid = ((max - min) / 2) + min;

			int rc = compare(pageArray.get(mid), obj.getKey());

			if (rc == -1)
			{
				return indexLookup(obj, mid, max);
			}			
			else if (rc == 0)
			{
				throw new Exception("Duplicates not allowed");
			}
			else
			{
				return indexLookup(obj, min, mid);
			}
		}
	}

	/**
	 * Removes the object with the given key. Returns the component that was
	 * removed from the vector, null if it was not found.
	 * 
	 * @param bid The record to be removed
	 * @return the object that was removed
	 */
	public synchronized T remove(long bid)
	{
		int pos = findKeyLocation(bid);
		if (pos != -1)
		{
			return pageArray.remove(pos);
		}
		return null;
	}

	/**
	 * Removes a component at a given index. Shifts any subsequent components to
	 * the left, subtracts one from their indices. Returns the component that
	 * was removed from the vector.
	 * 
	 * @param index the index of the object to remove
	 * @return the component that was removed
	 */
	public synchronized T removeAt(int index)
	{
		return pageArray.remove(index);
	}

	/**
	 * Finds the index of the given object to be found.
	 * 
	 * First compares to the first and last elements of the list, then uses a binary lookup
	 * to find the node.
	 * 
	 * @param objectKey The key of the object to find.
	 * @return The index position of this object.
	 */
	private int findKeyLocation(long objectKey)
	{
		int idx = -1;

		// Check the first and last entries
		if (pageArray.size() > 10)
		{

			if (compare(pageArray.get(0), objectKey) == 0)
			{
				return 0;

			}

			if (compare(pageArray.get(pageArray.size() - 1), objectKey) == 0)
			{
				return pageArray.size() - 1;
			}

		}

		idx = binaryLookup(objectKey, 0, pageArray.size());

		return idx;
	}

	/**
	 * Performs a binary lookup on the data vector. If the range is <5 records apart then switch to a
	 * linear lookup instead.
	 * 
	 * @param objectKey The key of the object to find.
	 * @param min The minimum of the range to search in.
	 * @param max The maximum of the range to search in.
	 * @return The index position found, -1 otherwise.
	 */
	private int binaryLookup(long objectKey, int min, int max)
	{
		if (max - min < 5)
		{
			// Switch to a linear lookup for a small range
			for (int i = min; i < max; i++)
			{
				int rc = compare(pageArray.get(i), objectKey);
				switch (rc)
				{
					case 0:
						return i;
					case 1:
						return -1;
					case -1:
					default:
						break;
				}
			}
			return -1;
		}
		else
		{
			// Get the midpoint
			int mid = ((max - min) / 2) + min;

			int rc = compare(pageArray.get(mid), objectKey);

			switch (rc)
			{
				case 0:
					return mid;
				case 1:
					return binaryLookup(objectKey, min, mid);
				case -1:
				default:
					return binaryLookup(objectKey, mid, max);
			}
		}
	}

	public synchronized int findLocation(long objectKey)
	{
		return findKeyLocation(objectKey);
	}

	/**
	 * Removes all components from this vector and sets its size to zero.
	 */
	public synchronized void removeAllElements()
	{
		pageArray.removeAll();
	}

	/**
	 * Return the object with the given key.
	 * 
	 * @param bid The object BID
	 * @return The object with that BID, null if not found
	 */
	public synchronized T get(long bid)
	{
		int pos = findKeyLocation(bid);
		if (pos != -1)
		{
			return pageArray.get(pos);
		}
		return null;
	}

	/**
	 * Both start and end are inclusive.
	 */
	public synchronized Object[] removeBlock(int start, int end)
	{
		return pageArray.removeBlock(start, end);
	}

	public synchronized void remove(T removed)
	{
		int pos = findKeyLocation(removed.getKey());
		if (pos != -1)
		{
			pageArray.remove(pos);
		}
	}
	/**
	 * Long.compare returns any sign and not just -1, 0 or 1. The switch statements only behave
	 * correctly if it returns exactly those values.
	 */
	private int compare(long val1, long val2)
	{
		return Long.compare(val1, val2);
	}

	private int compare(T obj, long key)
	{
		return compare(obj.getKey(), key);
	}

	private int compare(T obj1, T obj2)
	{
		return compare(obj1.getKey(), obj2.getKey());
	}
}
