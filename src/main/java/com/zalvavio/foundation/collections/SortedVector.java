package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.fConstants;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Keeps its elements in ascending key order, as judged by SortedObject.lessThan and equals, and
 * rejects duplicate keys. Every lookup relies on that order, so elements must only be added
 * through add.
 */
public class SortedVector<T extends SortedObject>
{

	private final java.util.Vector<T> myVector;

	public SortedVector()
	{
		myVector = new Vector<>();
	}

	/**
	 * Returns an enumeration of the components of this vector. The returned
	 * Enumeration object will generate all items in this vector. The first
	 * item generated is the item at index 0, then the item at index 1, and so
	 * on.
	 * 
	 * @return an enumeration of the components of this vector
	 */
	public Enumeration<T> elements()
	{
		return myVector.elements();
	}

	/**
	 * Adds the specified component to this vector, increasing its size by one.
	 * This item must be a subclass of the sorted object class and it will be
	 * inserted into the correct place based on it's key.
	 * 
	 * @param obj the component to be added
	 * @throws Exception if an object with the given key already exists.
	 */
	public synchronized void add(T obj) throws Exception
	{
		int insertAt = 0;

		if (size() > 0)
		{
			// The comparator returns -1, 0 or 1 from lessThan and equals. A non-negative result
			// means an equal key is already present.
			int idx = Collections.binarySearch(myVector, obj, this::compare);
			
			if (idx >= 0)
			{
				throw new Exception("Duplicates not allowed");
			}
			// A miss returns -(insertion point) - 1, so this recovers the insertion point. For
			// example, idx -3 gives insertAt 2.
			insertAt = -(idx)-1;
		}
		
		myVector.add(insertAt, obj);
	}

	/**
	 * Return the index of the given object.
	 * 
	 * @param objectKey The object key
	 * @return The position, -1 if not found.
	 */
	public synchronized int findIdx(Object objectKey)
	{
		return findIndex(objectKey);
	}

	/**
	 * Return the object with the given key. 
	 * 
	 * @param objectKey The object key
	 * @return The object with that key, null if not found
	 */
	public synchronized T get(Object objectKey)
	{
		final int pos = findIndex(objectKey);
		if (pos != -1)
		{
			return myVector.elementAt(pos);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Return the object with the given key. 
	 * 
	 * @param objectKey The object key
	 * @return The object with that key, null if not found
	 */
	public synchronized T get(long objectKey)
	{
		final int pos = findIndex(objectKey);
		if (pos != -1)
		{
			return myVector.elementAt(pos);
		}
		else
		{
			return null;
		}
	}
	
	
	
	/**
	 * Removes a component at a given index. Shifts any subsequent components to
	 * the left, subtracts one from their indices. Returns the component that
	 * was removed from the vector.
	 * 
	 * @param index the index of the object to remove
	 * @return the component that was removed
	 */
	public synchronized T remove(int index)
	{
		return myVector.remove(index);
	}

	/**
	 * Removes the object with the given key. Returns the component that was
	 * removed from the vector, null if it was not found.
	 * 
	 * @param objectKey the object to be removed
	 * @return the object that was removed
	 */
	public synchronized T remove(Object objectKey)
	{
		final int pos = findIndex(objectKey);
		if (pos != -1)
		{
			return remove(pos);
		}
		return null;
	}

	/**
	 * Removes all components from this vector and sets its size to zero.
	 */
	public synchronized void removeAllElements()
	{
		myVector.removeAllElements();
	}

	/**
	 * Returns the component at a position
	 * 
	 * @param pos the index of the object to return
	 * @return the component at that position
	 */
	public synchronized T elementAt(int pos)
	{
		return myVector.elementAt(pos);
	}

	/**
	 * Returns the number of components in this vector.
	 * 
	 * @return the number of components in this vector
	 */
	public synchronized int size()
	{
		return myVector.size();
	}

	/**
	 * Merges another vector into this one using the specified MergeManager.
	 * 
	 * @param newSet
	 * @param manager
	 */
	public void merge(SortedVector<T> newSet, MergeManager manager)
	{
		// Copies newSet while holding its lock, then merges under this object's lock. The two
		// locks are never held together.
		SortedObject[] newTable;

		synchronized (newSet)
		{
			newTable = new SortedObject[newSet.size()];
			for (int i = 0; i != newTable.length; i++)
			{
				newTable[i] = newSet.elementAt(i);
			}
		}

		// This is an unchecked cast of a SortedObject[] to T[]. It works because the private merge
		// only reads elements and passes them on as T.
		merge((T[]) newTable, manager);
	}

	/**
	 * Merges new values into the existing ones of this vector
	 *
	 * @param newTable
	 * @param manager
	 */
	private synchronized void merge(T[] newTable, MergeManager manager)
	{
		int oldIndex = 0;
		int newIndex = 0;

		while (oldIndex < size() && newIndex < newTable.length)
		{
			T oldNode = elementAt(oldIndex);
			T newNode = newTable[newIndex];

			if (oldNode.equals(newNode))
			{
				if (manager != null)
				{
					manager.merge(oldNode, newNode);
				}
				oldIndex++;
				newIndex++;
			}
			else
			{
				// new node is greater than the existing node. the old node must
				// have been deleted.

				if (oldNode.lessThan(newNode))
				{
					// oldIndex stays put because the removal shifts the next old element into this
					// slot.
					T deleted = remove(oldIndex);
					if (manager != null)
					{
						manager.deleted(deleted);
					}
				}
				else
				{
					// New node must be inserted
					try
					{
						// The new key sorts before oldNode, so add places it at oldIndex. newIndex
						// is not advanced here. On the next pass the same newNode is compared with
						// itself at oldIndex, matches, and both indices move forward.
						add(newNode);
						if (manager != null)
						{
							manager.added(newNode);
						}

					}
					catch (Exception e)
					{
						// A duplicate key is only logged, and the merge carries on.
						fConstants.logger.fatal(e);
					}
				}
			}

		}

		// if there are any left in the set we need to be deleted (remove
		// them)
		while (size() > oldIndex)
		{
			T deleted = remove(oldIndex);
			if (manager != null)
			{
				manager.deleted(deleted);
			}
		}

		// if there are any left in the list we need to be inserted (add
		// them)
		while (newTable.length > newIndex)
		{
			T node = newTable[newIndex++];
			try
			{
				add(node);
				if (manager != null)
				{
					manager.added(node);
				}
			}
			catch (Exception e)
			{
				fConstants.logger.fatal(e);
			}
		}
	}

	/**
	 * Finds the index of the given object to be found.
	 * 
	 * First compares to the first and last elements of the list, then uses a 
	 * binary lookup to find the node.
	 *  
	 * @param objectKey The key of the object to find.
	 * @return The index position of this object.
	 */
	private int findIndex(Object objectKey)
	{
		int idx = -1;

		if (myVector.size() == 0)
		{
		   return idx;	
		}

		// Check the first and last entries
		if (myVector.size() > 10)
		{
			
			// For more than 10 entries, the first and last elements are checked directly before
			// the search starts.
			if (compare(myVector.elementAt(0), objectKey) == 0)
			{
				return 0;				
			}

			if (compare(myVector.elementAt(myVector.size() - 1), objectKey) == 0)
			{
				return myVector.size() - 1;				
			}
			
		}
		
		idx = binaryLookup(objectKey, 0, myVector.size());

		return idx;
	}

	/**
	 * Finds the index of the given object to be found.
	 * 
	 * First compares to the first and last elements of the list, then uses a 
	 * binary lookup to find the node.
	 *  
	 * @param objectKey The key of the object to find.
	 * @return The index position of this object.
	 */
	private int findIndex(long objectKey)
	{
		int idx = -1;

		if (myVector.size() == 0)
		{
		   return idx;	
		}

		// Check the first and last entries
		if (myVector.size() > 10)
		{
			
			if (compare(myVector.elementAt(0), objectKey) == 0)
			{
				return 0;				
			}

			if (compare(myVector.elementAt(myVector.size() - 1), objectKey) == 0)
			{
				return myVector.size() - 1;				
			}
			
		}
		
		idx = binaryLookup(objectKey, 0, myVector.size());

		return idx;
	}	
	
	/**
	 * Performs a binary lookup on the data vector. If the range is <5 records apart
	 * then switch to a linear lookup instead.
	 * 
	 * @param objectKey The key of the object to find.
	 * @param min The minimum of the range to search in.
	 * @param max The maximum of the range to search in.
	 * @return The index position found, -1 otherwise. 
	 */
	private int binaryLookup(Object objectKey, int min, int max)
	{
        // max is exclusive. Below five elements the scan is linear and stops early on the first
        // element greater than the key, because later elements cannot match.
        if (max - min < 5)
        {
            // Switch to a linear lookup for a small range
            for (int i = min; i < max; i++)
            {
                int rc = compare(myVector.elementAt(i), objectKey);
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
        	
        	int rc = compare(myVector.elementAt(mid), objectKey);
        	
        	switch (rc)
        	{
            case 0:
                return mid;
            case 1:
                return binaryLookup(objectKey, min, mid);
            case -1:
            default:        
                // The next range keeps mid as its new min. This is fine because the range still
                // shrinks each time until it falls under 5.
                return binaryLookup(objectKey, mid, max);            
        	}
        }
	}


	/**
	 * Performs a binary lookup on the data vector. If the range is <5 records apart
	 * then switch to a linear lookup instead.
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
                int rc = compare(myVector.elementAt(i), objectKey);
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
        	
        	int rc = compare(myVector.elementAt(mid), objectKey);
        	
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
	
	/**
	 * Returns -1, 0 or 1 only. The lookups switch on exactly these values.
	 */
	private int compare(T obj, Object key)
	{
		if(obj.lessThan(key))
		{
			return -1;
		}
		else if (obj.equals(key))
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	private int compare(T obj, long key)
	{
		if(obj.lessThan(key))
		{
			return -1;
		}
		else if (obj.equals(key))
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public String toString()
	{
		// The result keeps a trailing separator after the last element, for example "[a, b, ]".
		return toString(", "); //$NON-NLS-1$
	}

	/**
	 * returns a string representation of this vector
	 * @param separator 
	 * 
	 * @return a string representation of this vector
	 */
	public String toString(String separator)
	{
		StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
		// Only the iteration needs this object's lock. Building the prefix and suffix does not.
		synchronized (this)
		{
			for(T obj:myVector)
			{
				sb.append(obj);
				sb.append(separator);
			}	
		}
		sb.append(']');
		return sb.toString();
	}

}
