package com.zalvavio.foundation.collections;

/**
 * The collections API doesn't always provide everything you may need, sometimes there
 * is a valid requirement to use a Vector style array in which you can remove and
 * insert new elements.
 */
public interface fVector<E>
{
    /**
     * Inserts the element at the specified location in the vector
     * @param aData The data to insert at the location
     * @param aLocation The location to insert the data at
     */
    public void insertElementAt(E aData, int aLocation);

    /**
     * Returns the index of the object within the Vector
     * @param aData The object to look for
     * @return The index of the object
     */
    public int indexOf(Object aData);

    /**
     * Return the last element in the Array
     * @return E The last element in the Array
     */
    public E lastElement();

    /**
     * Returns the size of the Vector
     * @return The size of the Vector
     */
    public int size();

    /**
     * Appends the specified element to the end of this list.
     * @param aEntry The object to append
     */
    public void addElement(E aEntry);

    /**
     * Removes a block of the Vector
     * @param from The first element to remove (inclusive)
     * @param to The last element to remove (inclusive)
     */
    public void removeBlock(int from, int to);

    /**
     * Returns the Objects at the requested location
     * @param aLocation The location to return from
     * @return The request locations object
     * 
     * @exception ArrayIndexOutOfBoundsException if index is out of range
     */
    public E elementAt(int aLocation);

    /**
     * Removes the element at the specified position in this list.
     * @param aPos The location to remove from
     */
    void removeElementAt(int aPos);

    /**
     * Removes all of the elements from this list.
     * The list will be empty after this call returns.
     */
    public void removeAllElements();

    /**
     * Extracts the requested block only without leaving anything behind
     * within the Vector
     * 
     * @param from The first place to get elements
     * @param to The last place to retrieve elements
     * 
     * @return The elements requested
     */
    public Object[] extractBlock(int from, int to);

    /**
     * Removes the element at the specified position in this list.
     * Returns the element that was removed from the list.
     * @param aPos The location to remove
     * @return The Element that was removed
     */
    public E remove(int aPos);

    /**
     * Attempts to trim the vector to its fixed size.
     */
    public void trimToSize();
}
