package com.zalvavio.foundation.base;

/**
 * The priority of a task is from 0 to 9
 */
public interface fPrioritized
{
    /** Synchronous tasks priority */
    public static final int sSynchronousPriority = 9;
    
    /** Default priority */
    public static final int sDefaultPriority = 4;
    
    /** Maximum priority */
	public static final int sMaxPriority = 9;

	/** Minimum priority */
	public static final int sMinPriority = 0;
	
	/**
	 * Returns the priority level of the Prioritized item.
	 * @return a value between 0 and 9
	 */
	public int getPriority();
}
