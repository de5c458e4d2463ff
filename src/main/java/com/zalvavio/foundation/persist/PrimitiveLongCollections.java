package com.zalvavio.foundation.persist;

import java.util.List;

public class PrimitiveLongCollections {	
	/**
	 * Searches the specified list of {@link PrimitiveLongComparable} elements for the
	 * specified {@code long} value. The list must be sorted into ascending order
	 * according to {@link PrimitiveLongComparable#compareTo(long)} prior to making this
	 * call. If it is not sorted, the results are undefined.
	 * If the list contains multiple elements equal to the specified value, there is
	 * no guarantee which one will be found.
	 * 
	 * @param list The list to be searched.
	 * @param key The {@code long} key to be searched for.
	 * 
	 * @return The index of the element if it is found; otherwise, {@code (-(insertion point) - 1)}. 
	 * The insertion point is defined as the point at which the key would be inserted into the list:
	 * the index of the first element greater than the key, or {@link List#size()}, if all elements
	 * in the list are less than the specified key. Note that this guarantees that the return value
	 * will be >= 0 if and only if the key is found.
	 * 
	 * @throws NullPointerException if the specified list is null.
	 */
	public static int binarySearch(List<? extends PrimitiveLongComparable> list,long key){
		int low = 0;
		int high = list.size() - 1;
		
		while (low <= high) {
			// Written as low + (high - low) / 2 so the sum of two large indices cannot overflow
			// int.
			int mid = low + ((high - low) / 2);
			int eq = list.get(mid).compareTo(key);
			
			if (eq == 0){
				return mid;
			}else if (eq < 0){
				low = mid + 1;
			}else{
				high = mid - 1;
			}
		}

		// When the loop ends, low is the insertion point. Encoding it as -(low + 1) keeps the
		// result negative even for insertion point 0, so an empty list returns -1 and a key above
		// all of 3 elements returns -4.
		return -(low + 1); 
	}	
}
