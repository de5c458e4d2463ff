package com.zalvavio.foundation.collections;

import java.util.Arrays;

/**
 * Wrapper class used to allow byte arrays to be stored with the Map Class.
 * Because by nature an array is not equal to any other object we should use
 * this wrapper instead which will provide us with a mechanisom for comparing
 * the contents of the map.
 */
public final class ByteArrayWrapper
{
	private final byte[] myData;

	/**
	 * Constructor takes a byte array that it compares on
	 * 
	 * @param d the array for comparions
	 */
	public ByteArrayWrapper(byte[] d)
	{
		// Rejecting null here lets equals and hashCode use Arrays on myData without a null case.
		if (d == null)
			throw new NullPointerException();
		// The array is kept, not copied, so changing its bytes after it is used as a map key
		// changes its hash and strands the entry.
		this.myData = d;
	}

	/**
	 * Will compare the byte arrays
	 * 
	 * @param o needs to be ByteArrayWrapper
	 * @return true if they have the same data, otherwise false
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof ByteArrayWrapper))
		{
			return false;
		}
		return Arrays.equals(myData, ((ByteArrayWrapper) o).myData);
	}

	/**
	 * Hashcode based upon the value of the byte array
	 * 
	 * @return hash code
	 */
	public int hashCode()
	{
		return Arrays.hashCode(myData);
	}
}
