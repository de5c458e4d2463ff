package com.zalvavio.foundation.collections;

/**
 * Defines a set of methods which are invoked during a merge on each of the merge events that occur.
 * Used to answer questions about what to do with the objects when a merge occurs.
 * 
 */
public interface MergeManager
{
	/**
	 * Called when an object is deleted due to the merge
	 * 
	 * @param obj
	 */
    void deleted(SortedObject obj);

    /**
     * Called when an object is added during the merge
     * 
     * @param obj
     */
    void added(SortedObject obj);

    /**
     * Called when two objects are the same. Allows the merge manager to decide which object to keep.
     * 
     * @param old
     * @param newObj
     */
    void merge(SortedObject old, SortedObject newObj);
}
