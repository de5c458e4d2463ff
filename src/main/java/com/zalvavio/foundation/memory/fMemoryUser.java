package com.zalvavio.foundation.memory;

/**
 * Interface for memory users
 * 
 *
 */
public interface fMemoryUser
{
    /**
     * This is called to free up this users memory
     * 
     * @param aForce
     *            Whether it should all free all memory
     * @return Memory it is still using post release
     */
    public int releaseMemory(boolean aForce);

    /**
     * Get the current memory usage of this memory user
     * @return current memory usage
     */
    public long getMemoryUsage();

    /**
     * The name of the memory user
     * @return the name of the memory user
     */
    public String getName();
}
