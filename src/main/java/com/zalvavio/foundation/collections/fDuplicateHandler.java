package com.zalvavio.foundation.collections;

/**
 * The DuplicateHandler interface allows classes to perform custom 
 * logic on duplicate insertions in to a red-black Tree.<br>
 * <br>
 * Implement an implementation of this interface that merges the contents of 
 * A and B in a custom manner to take full control of the merge process.<br>
 */
public  interface fDuplicateHandler
{
	/**
	 * Merge the provided objects together.
	 * 
	 * When a Red-Black Tree receives a duplicate due to an insertion
	 * it will call this method. The implementation will have the chance
	 * to merge the two duplicates together in any custom fashion.
	 * 
	 * @param dest The objects that is being merged into
	 * @param src  The source object that is being merged in
	 */
	void merge(SortedObject dest, SortedObject src);
}
