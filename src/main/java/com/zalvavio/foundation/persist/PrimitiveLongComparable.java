package com.zalvavio.foundation.persist;

/**
 * An object that can be ordered against a primitive {@code long} value.
 */
public interface PrimitiveLongComparable {

	/**
	 * Compares this object with the specified long for order. 
	 * Returns a negative integer, zero, or a positive integer as this object is less than, 
	 * equal to, or greater than the specified value. 
	 * @param aLong the value to compare against
	 * @return negative integer,0,positive integer
	 */
	int compareTo(long aLong);
}
