package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.fConstants;

import java.util.Enumeration;

/**
 * Comparable to the java.util.Vector class except that the SortedVector can only contain SortedObjects and these objects will be kept in the order as
 * defined by these objects.
 * 
 * The SortedVector class uses a binary search pattern for looking up objects; once the searched range holds less than 5 objects a linear search is used.
 * 
 * @param <T> SortedObject type
 */
public class SortedVector<T extends SortedObject>
{
    /**
     * Used to store the SortedObjects
     */
    private final fVector<T> myVector;
    /**
     * Implementer of fDiplicateHandler interface. used when adding to the SortedVector.
     */
    private fDuplicateHandler myDuplicateHandler = null;

    /**
     * Default constructor
     */
    public SortedVector()
    {
        // The no-argument form keeps elements in this package's Vector, so removeBlock and
        // extractBlock get its inclusive-range behaviour.
        myVector = new Vector<T>();
    }

    /**
     * Constructor - allows you to specify the initial size
     * 
     * @param size the size of the sorted vector
     */
    public SortedVector(int size)
    {
        myVector = new fPageArray<T>(size);
    }

    /**
     * Constructor - takes an fVector
     * 
     * @param vector the vector to define in the SortedVector
     */
    public SortedVector(fVector<T> vector)
    {
        // The given vector is used as is, not copied; it must already be in order with no
        // duplicates, since nothing here sorts it.
        myVector = vector;
    }

    /**
     * Returns an implementation reference of the fDuplicateHandler interface
     * 
     * @return an implementation reference of the fDuplicateHandler interface
     */
    public fDuplicateHandler getDuplicateHandler()
    {
        return myDuplicateHandler;
    }

    /**
     * Sets the duplicate handler for the SortedVector
     * 
     * @param h
     */
    public void setDuplicateHandler(fDuplicateHandler h)
    {
        myDuplicateHandler = h;
    }

    /**
     * Returns an enumeration of the vector
     * 
     * @return an enumeration of the vector
     */
    public Enumeration<T> elements()
    {
        return new fVectorEnumeration<T>(myVector);
    }

    /**
     * Returns the index of an object
     * 
     * @param obj object to search for
     * @return the index of the object. (-1 if it cant be found)
     */
    public int indexOf(Object obj)
    {
        // Uses the backing vector's indexOf rather than the sorted search, so it does not depend
        // on order.
        return myVector.indexOf(obj);
    }

    /**
     * Makes the vector only the size required to hold the objects and no more
     */
    public synchronized void trimToSize()
    {
        myVector.trimToSize();
    }

    /**
     * Add a SortedObject to the vector. The SortedObject will be added in the correct order.
     * 
     * @param object the object to add
     * @throws Exception thrown if no duplicate handler defined and an object already exists in the vector
     */
    public synchronized void add(T object) throws Exception
    {
        if (size() > 0)
        {
            // Fast path: anything above the last element is appended without a search; insertAtEnd
            // repeats the order check, which passes here.
            if (((T) myVector.lastElement()).lessThan(object))
            {
                insertAtEnd(object);
                return;
            }

            // Only strictly smaller objects go to index 0; one equal to the first falls through to
            // the search so the duplicate handler sees it.
            if (object.lessThan(elementAt(0)))
            {
                myVector.insertElementAt(object, 0);
                return;
            }
        }

        // Reached when the vector is empty or the object lies between first and last inclusive; -1
        // means the duplicate handler absorbed it and nothing is inserted.
        int idx = insertIndex(object);
        if (idx >= 0)
        {
            myVector.insertElementAt(object, idx);
        }
    }

    /**
     * Inserts the object at the end of the vector
     * 
     * @param object to add
     * @throws Exception if the element is incorrect in the ordering
     */
    public synchronized void insertAtEnd(T object) throws Exception
    {
        insertAtEnd(object, true);
    }

    /**
     * Inserts an object at the end. Optionally can suppress the ordering check.
     * 
     * @param object to add
     * @param check if true a check is done to see if the object can be added at the end
     * @throws Exception if the element is incorrect in the ordering
     */
    public synchronized void insertAtEnd(T object, boolean check) throws Exception
    {
        // Equal to the last element counts as out of order, so a duplicate here throws instead of
        // reaching the duplicate handler. With check false the caller must guarantee order, or
        // every lookup breaks.
        if (check && myVector.size() != 0)
        {
            if (myVector.lastElement().lessThan(object))
            {
                myVector.addElement(object);
                return;
            }
            throw new Exception("Elements not in order");
        }

        myVector.addElement(object);
    }

    /**
     * Remove a specified block of elements
     * 
     * @param start offset
     * @param end offset
     */
    public synchronized void removeBlock(int start, int end)
    {
        // start and end go straight to the backing vector; with the default Vector both are
        // inclusive and an out-of-range pair is ignored.
        myVector.removeBlock(start, end);
    }

    /**
     * Finds an element. See {@link com.zalvavio.foundation.collections.SortedVector#find(long) find(long val)}
     * 
     * @param val to find
     * @return element or null if cant find
     */
    public synchronized T find(Object val)
    {
        return get(val);
    }

    /**
     * Finds an element <br>
     * Called with a long variable. <b>Note:</b> Use this method over {@link com.zalvavio.foundation.collections.SortedVector#find(Object) find(Object
     * val)}
     * 
     * @param val to find
     * @return element or null if cant find
     */
    public synchronized T find(long val)
    {
        return get(val);
    }

    /**
     * Finds an elements index. See {@link com.zalvavio.foundation.collections.SortedVector#findIdx(long) findIdx(long val)}
     * 
     * @param val to find
     * @return index or -1 if cant find
     */
    public synchronized int findIdx(Object val)
    {
        return findIndex(val);
    }

    /**
     * Finds an elements index<br>
     * Called with a long variable. <b>Note:</b> Use this method over {@link com.zalvavio.foundation.collections.SortedVector#findIdx(Object) findIdx(Object
     * val)}
     * 
     * @param val to find
     * @return index or -1 if cant find
     */
    public synchronized int findIdx(long val)
    {
        return findIndex(val);
    }

    /**
     * View the element in the vector. See {@link com.zalvavio.foundation.collections.SortedVector#get(long) get(long val)} for a faster method.
     * 
     * @param val to view
     * @return element or null if cant find
     */
    public synchronized T get(Object val)
    {
        int idx = findIndex(val);

        if (idx != -1)
        {
            return myVector.elementAt(idx);
        }
        return null;
    }

    /**
     * View the element in the vector. <b>Note:</b> This can be faster then {@link com.zalvavio.foundation.collections.SortedVector#get(Object) get(Object
     * val)}
     * 
     * @param val to view
     * @return element or null if cant find
     */
    public synchronized T get(long val)
    {
        int idx = findIndex(val);

        if (idx != -1)
        {
            return myVector.elementAt(idx);
        }
        return null;
    }

    /**
     * Removes an an element at a given offset
     * 
     * @param idx offset
     * @return element that was removed or null
     */
    public synchronized T remove(int idx)
    {
        // Removes by position; every later index shifts down by one, and order is unaffected.
        return (T) myVector.remove(idx);
    }

    /**
     * Removes an element from the vector. See {@link com.zalvavio.foundation.collections.SortedVector#remove(long) remove(long val)} for a faster method.
     * 
     * @param val to remove
     * @return element that was removed or null
     */
    public synchronized T remove(Object val)
    {
        int idx = findIndex(val);

        if (idx != -1)
            return remove(idx);
        return null;
    }

    /**
     * Removes an element from the vector. <b>Note:</b> This can be faster then {@link com.zalvavio.foundation.collections.SortedVector#remove(Object)
     * remove(Object val)}
     * 
     * @param val to remove
     * @return element that was removed or null
     */
    public synchronized T remove(long val)
    {
        int idx = findIndex(val);

        if (idx != -1)
            return remove(idx);
        return null;
    }

    /**
     * Resets the vector, removes all elements
     */
    public synchronized void removeAllElements()
    {
        myVector.removeAllElements();
    }

    /**
     * Returns the element at a given offset
     * 
     * @param index offset
     * @return element at a given offset
     */
    public synchronized T elementAt(int index)
    {
        return (T) myVector.elementAt(index);
    }

    /**
     * Returns the size of the SortedVector
     * 
     * @return the size of the SortedVector
     */
    public synchronized int size()
    {
        return myVector.size();
    }

    /**
     * Removes a block of data
     * 
     * @param start offset
     * @param end offset
     * @return array of objects that where removed
     */
    public synchronized Object[] extractBlock(int start, int end)
    {
        return myVector.extractBlock(start, end);
    }

    /**
     * Finds the correct index to insert an object to.
     * 
     * @param object find the index of where this should be inserted
     * @return the index of where to insert the object, or -1 if it was merged into a duplicate
     * @throws Exception if a duplicate exists and no duplicate handler is set
     */
    private int insertIndex(T object) throws Exception
    {
        // An empty vector inserts at index 0.
        int idx = 0;
        if (myVector.size() > 1)
        {
            idx = indexLookup(object, 0, myVector.size());
        }
        else if (myVector.size() == 1)
        {
            // With one element, add has already handled objects strictly above or below it, so the
            // only case left to detect is equality; otherwise 0 is returned.
            T ele = myVector.elementAt(0);
            if (compare(ele, object) == 0)
            {
                if (myDuplicateHandler != null)
                {
                    myDuplicateHandler.merge(ele, object);
                    return -1;
                }
                else
                {
                    throw new Exception("Duplicates not allowed");
                }
            }
        }
        return idx;
    }

    /**
     * Finds the nearest next element to the long value passed in
     * 
     * @param val to find the nearest next element
     * @return the index of the next element at or after the given val
     * @throws Exception
     */
    public int findNextNearest(long val) throws Exception
    {
        // With zero or one element this returns 0 without comparing, even when val is above the
        // only element.
        int idx = 0;
        if (myVector.size() > 1)
        {
            idx = nearestNextLookup(val, 0, myVector.size());
        }
        return idx;
    }

    /**
     * Searches the range [f, l) for the first element that is not less than val.
     */
    private int nearestNextLookup(long val, int f, int l) throws Exception
    {
        // Ranges under 5 are scanned; l is returned when every element is below val, meaning one
        // past the range.
        if ((l - f) < 5)
        {
            for (int cnt = f; cnt < l; cnt++)
            {
                T ele = myVector.elementAt(cnt);
                if (compare(ele, val) != -1)
                {
                    return cnt;
                }
            }
            return l;
        }
        else
        {
            // Written as an offset from f; middle lies strictly inside a range of 5 or more, so
            // both halves shrink. Example: f=0, l=10 gives middle 5.
            int middle = ((l - f) / 2) + f;
            int res = compare(myVector.elementAt(middle), val);
            if (res == -1)
            {
                // The middle element is below val but stays in the upper range, which still
                // shrinks because the range held at least 5.
                return nearestNextLookup(val, middle, l);
            }
            else if (res == 0)
            {
                return middle;
            }
            else
            {
                return nearestNextLookup(val, f, middle);
            }
        }
    }

    /**
     * Merges a SortedVector with this existing one
     * 
     * @param inc SortedVector to be merged
     */
    public void merge(SortedVector<T> inc)
    {
        merge(inc, null);
    }

    /**
     * Merges another SortedVector with this one. This method requires a MergeManager interface implementation which will be invoked when various
     * operations occur during the merge. Used to answer questions about what to do with the objects when a merge occurs, ie keep the new or old value
     * etc.
     * 
     * @param inc SortedVector to merge
     * @param manager MergeManager interface implementation
     */
    public void merge(SortedVector<T> inc, MergeManager manager)
    {
        SortedObject[] tmp;

        // Copying under inc's lock and then merging under this lock means only one lock is held at
        // a time, so two vectors merging into each other cannot deadlock on lock order.
        synchronized (inc)
        {
            tmp = new SortedObject[inc.size()];
            for (int x = 0; x != tmp.length; x++)
            {
                tmp[x] = inc.elementAt(x);
            }
        }

        merge(tmp, manager);
    }

    /**
     * Merge method used to store and merge the incoming SortedObject array
     * 
     * @param inc array of SortedObject
     * @param manager MergeManager interface implementation
     */
    private synchronized void merge(SortedObject[] inc, MergeManager manager)
    {
        int x = 0;
        int y = 0;

        // Both sides are walked in order. Elements only in this vector are removed, elements only
        // in inc are added, and equal pairs keep the local object and are passed to the manager.
        while ((x < size() && (y < inc.length)))
        {
            SortedObject local = elementAt(x);
            SortedObject remote = inc[y];
            // This is the Object form of equals, since remote is a SortedObject, not a long.
            if (local.equals(remote))
            {
                if (manager != null)
                {
                    manager.merge(local, remote);
                }

                x++;
                y++;
                continue;
            }

            // local sorts before remote, so it cannot appear later in inc; removing it shifts the
            // next local element into x, so x stays.
            if (local.lessThan(remote))
            {
                remove(x);
                if (manager != null)
                {
                    manager.deleted(local);
                }
            }
            else
            {
                try
                {
                    // y is not advanced: remote lands at index x, so the next pass reads it back
                    // as local, finds it equal to itself and advances both.
                    add((T) remote);
                    if (manager != null)
                    {
                        manager.added(remote);
                    }
                }
                catch (Exception e)
                {
                    fConstants.logger.fatal(e);
                }
            }
        }

        // Local elements left once inc is exhausted do not occur in inc and are removed.
        while (size() > x)
        {
            SortedObject local = remove(x);
            if (manager != null)
                manager.deleted(local);
        }

        // Incoming elements left over all sort after the local ones, so add takes its append fast
        // path.
        while (inc.length > y)
        {
            SortedObject remote = inc[y++];
            try
            {
                add((T) remote);
                if (manager != null)
                    manager.added(remote);
            }
            catch (Exception e)
            {
                // y was already advanced, so a failed add drops that element and the loop moves
                // on.
                fConstants.logger.fatal(e);
            }
        }
    }

    /**
     * Finds the nearest previous element to the long value passed in
     * 
     * @param val to find the nearst previous element
     * @return index to nearest previous element
     */
    public int findPreviousNearest(long val)
    {
        // With zero or one element this returns 0 without comparing.
        int idx = 0;
        if (myVector.size() > 1)
        {
            idx = nearestPreviousLookup(val, 0, myVector.size());
        }
        return idx;
    }

    /**
     * Searches the range [f, l) for the index preceding the element matching val.
     */
    private int nearestPreviousLookup(long val, int f, int l)
    {
        if ((l - f) < 5)
        {
            for (int cnt = f; cnt < l; cnt++)
            {
                T ele = myVector.elementAt(cnt);
                int comp = compare(ele, val);
                if (comp == 1)
                    return cnt - 1;
                else if (comp == 0)
                {
                    // A match at cnt gives cnt - 1, which is -1 when the match is at index 0.
                    return cnt - 1;
                }
            }
            return l - 1;
        }
        else
        {
            int middle = ((l - f) / 2) + f;
            int res = compare(myVector.elementAt(middle), val);
            if (res == -1)
            {
                return nearestPreviousLookup(val, middle, l);
            }
            else if (res == 0)
            {
                // An exact match at middle gives the index just before it.
                return middle - 1;
            }
            else
            {
                return nearestPreviousLookup(val, f, middle);
            }
        }
    }

    /**
     * Searches the range [f, l) for the insert position of newObj. Returns -1 if a duplicate was merged by the duplicate handler.
     */
    private int indexLookup(T newObj, int f, int l) throws Exception
    {
        // Scans up to the first larger element; an equal one goes to the duplicate handler, and l
        // is returned when all are smaller, meaning insert after the range.
        if ((l - f) < 5)
        {
            for (int cnt = f; cnt < l; cnt++)
            {
                T ele = myVector.elementAt(cnt);

                switch (compare(ele, newObj))
                {
                case -1:
                    continue;

                case 0:
                    if (myDuplicateHandler != null)
                    {
                        myDuplicateHandler.merge(ele, newObj);
                        return -1;
                    }
                    else
                    {
                        throw new Exception("Duplicates not allowed");
                    }

                case 1:
                    return cnt;
                }
            }
            return l;
        }
        else
        {
            int middle = ((l - f) / 2) + f;

            T ele = myVector.elementAt(middle);

            switch (compare(ele, newObj))
            {
            case 0:
                if (myDuplicateHandler != null)
                {
                    myDuplicateHandler.merge(ele, newObj);
                    return -1;
                }
                else
                {
                    throw new Exception("Duplicates not allowed");
                }

            case -1:
                return indexLookup(newObj, middle, l);

            case 1:
                return indexLookup(newObj, f, middle);
            }
        }
        // Only reached if compare returned something other than -1, 0 or 1, which it never does.
        return 0;
    }

    /**
     * Returns the index of the element equal to val, or -1. Checks the first and last elements before searching large vectors.
     */
    private int findIndex(Object val)
    {
        // With more than 10 elements the two ends are checked first so hits there skip the search;
        // smaller vectors go straight to it.
        if (myVector.size() > 10)
        {
            if (compare((T) myVector.elementAt(0), val) == 0)
            {
                return 0;
            }
            if (compare((T) myVector.elementAt(myVector.size() - 1), val) == 0)
            {
                return myVector.size() - 1;
            }
        }
        return binaryLookup(val, 0, myVector.size());
    }

    /**
     * Returns the index of the element equal to val, or -1. Checks the first and last elements before searching large vectors.
     */
    private int findIndex(long val)
    {
        if (myVector.size() > 10)
        {
            if (compare((T) myVector.elementAt(0), val) == 0)
            {
                return 0;
            }
            if (compare((T) myVector.elementAt(myVector.size() - 1), val) == 0)
            {
                return myVector.size() - 1;
            }
        }
        return binaryLookup(val, 0, myVector.size());
    }

    /**
     * Searches the range [f, l) for the element equal to val, returning -1 if absent.
     */
    private int binaryLookup(Object val, int f, int l)
    {
        // The scan stops at the first larger element, since with the vector in order nothing equal
        // can follow it.
        if ((l - f) < 5)
        {
            for (int cnt = f; cnt < l; cnt++)
            {
                switch (compare((T) myVector.elementAt(cnt), val))
                {
                case -1:
                    continue;

                case 0:
                    return cnt;

                case 1:
                    return -1;
                }
            }
            return -1;
        }
        else
        {
            int middle = ((l - f) / 2) + f;
            switch (compare((T) myVector.elementAt(middle), val))
            {
            case 0:
                return middle;

            case -1:
                return binaryLookup(val, middle, l);

            case 1:
                return binaryLookup(val, f, middle);
            }
        }
        return -1;
    }

    /**
     * Searches the range [f, l) for the element equal to val, returning -1 if absent.
     */
    private int binaryLookup(long val, int f, int l)
    {
        if ((l - f) < 5)
        {
            for (int cnt = f; cnt < l; cnt++)
            {
                switch (compare((T) myVector.elementAt(cnt), val))
                {
                case -1:
                    continue;

                case 0:
                    return cnt;

                case 1:
                    return -1;
                }
            }
            return -1;
        }
        else
        {
            int middle = ((l - f) / 2) + f;
            switch (compare((T) myVector.elementAt(middle), val))
            {
            case 0:
                return middle;

            case -1:
                return binaryLookup(val, middle, l);

            case 1:
                return binaryLookup(val, f, middle);
            }
        }
        return -1;
    }

    /**
     * Returns -1 if object is less than obj, 0 if equal, otherwise 1.
     */
    private int compare(T object, Object obj)
    {
        // lessThan is tested before equals, so an object reporting both counts as less. Neither
        // gives 1, which every search reads as greater.
        if (object.lessThan(obj))
            return -1;
        if (object.equals(obj))
        {
            return 0;
        }
        return 1;
    }

    /**
     * Returns -1 if object is less than val, 0 if equal, otherwise 1.
     */
    private int compare(T object, long val)
    {
        // Same ordering rule as the Object form, against a long key.
        if (object.lessThan(val))
            return -1;
        if (object.equals(val))
        {
            return 0;
        }
        return 1;
    }
}
