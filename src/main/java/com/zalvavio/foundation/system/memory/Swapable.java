package com.zalvavio.foundation.system.memory;

import java.io.IOException;

/**
 * Interface for any page type which is swap able to disk
 *
 */
public interface Swapable
{
	/**
	 * is the page swapped into memory
	 * @return is the page swapped into memory
	 */
	public boolean isSwappedIn();
	
	/**
	 * Swaps the page into memory
	 * @return if the swap was successful
	 * @throws IOException any IO errors
	 */
	public boolean swapIn() throws IOException;

	/**
	 * Swaps the page to disk
	 * @return if the swap was successful
	 * @throws IOException any IO errors
	 */
	public boolean swapOut() throws IOException; 
	
	/**
	 * returns the last update time of the page (in SystemTime millis)
	 * @return the last update time of the page (in SystemTime millis)
	 */
	public long getAccessTime();


	/**
	 * Size of the page
	 * @return  the page size
	 */
	public int size();

}
