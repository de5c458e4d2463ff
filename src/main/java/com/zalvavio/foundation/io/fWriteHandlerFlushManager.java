package com.zalvavio.foundation.io;

public class fWriteHandlerFlushManager {
	private static final Object lock = new Object();
	private static final fWriteHandlerFlushManager sMyInstance = new fWriteHandlerFlushManager();
	/**
	 * Starts at one flusher. The field is an instance field despite its static-style name, and it
	 * holds the target count even before any flushers exist.
	 */
	protected int sMyFlushedCount = 1;
	private fWriteHandlerFlusher[] myFlushers = null;
	
	/**
	 * Privileged instance method to access this singleton object.
	 * <P>
	 * @return  The singleton instance of this fWriteHandlerFlushManager 
	 */
	public static fWriteHandlerFlushManager getInstance() {
		return sMyInstance;
	}

	/**
	 * Protected constructor, use getInstance()
	 */
	protected fWriteHandlerFlushManager() {
		// myFlushers is still null at this point, so this only records the count; flushers are
		// created lazily in allocateFlusher.
		setFlushCount(sMyFlushedCount);
	}
	
	/**Sets the number of flushers, growing or shrinking the existing set
	 * 
	 * @param aFlushCount the new number of flushers
	 */
	public void setFlushCount(int aFlushCount)
	{
		synchronized (lock)
		{
			// Before the first allocation only the count changes. Once flushers exist, current
			// ones keep their index and only the tail is added or retired.
			if(myFlushers != null)
			{			
				// Are we increasing or decreasing the flush count
				if(aFlushCount > sMyFlushedCount)
				{
					fWriteHandlerFlusher[] aNewFlushers = new fWriteHandlerFlusher[aFlushCount];
					
					for(int i = 0; i < sMyFlushedCount; i++)
					{
						aNewFlushers[i] = myFlushers[i];
					}
					
					for(int i = sMyFlushedCount; i < aFlushCount; i++)
					{
						aNewFlushers[i] = new fWriteHandlerFlusher(i);
					}
					myFlushers = aNewFlushers;
				}
				else
				{
					if(aFlushCount < sMyFlushedCount)
					{
						fWriteHandlerFlusher[] aNewFlushers = new fWriteHandlerFlusher[aFlushCount];
						for(int i = 0; i < aFlushCount; i++)
						{
							aNewFlushers[i] = myFlushers[i];
						}
						
						// Retired flushers are told to close once empty rather than stopped, so
						// writes already queued on them still go out.
						for(int i = aFlushCount; i < sMyFlushedCount; i++)
						{
							myFlushers[i].closeWhenEmpty();
						}
						myFlushers = aNewFlushers;						
					}
				}
			}
			sMyFlushedCount = aFlushCount;
		}	
	}
	
	/**
	 * Sum of fWriteHandlerFlusher.getRunTotals() over all flushers
	 * @return the total work
	 */
	public long getTotalWork()
	{
		long retVal=0;
		// Reads without the lock, so the sum can mix the array before and after a concurrent
		// resize.
		for (int i = 0; myFlushers!=null && i < myFlushers.length; i++)
		{
			if(myFlushers[i]!=null)retVal+=myFlushers[i].getRunTotals();
		}
		return retVal;
	}
	/**
	 * Sum of fWriteHandlerFlusher.getExceededTime() over all flushers
	 * @return the total exceeded time
	 */
	public long getTotalExceededTime()
	{
		long retVal=0;
		for (int i = 0; myFlushers!=null && i < myFlushers.length; i++)
		{
			if(myFlushers[i]!=null)retVal+=myFlushers[i].getExceededTime();
		}
		return retVal;
	}
	/**
	 * @return the configured number of flushers
	 */
	public int getFlushCount()
	{
		return sMyFlushedCount;
	}
	/**Returns the least loaded flusher, creating the flushers on first use
	 * 
	 * @return the allocated flusher
	 */
	protected fWriteHandlerFlusher allocateFlusher()
	{
		synchronized (lock)
		{
			if(myFlushers == null)
			{
				myFlushers = new fWriteHandlerFlusher[sMyFlushedCount];
				for(int i = 0; i < myFlushers.length; i++)
				{
					myFlushers[i] = new fWriteHandlerFlusher(i);
				}
			}
			
			// Now find the flusher with the fewest handlers
			int aIndex = 0;
			// Picks the flusher with the fewest handlers; on a tie the lowest index wins. For
			// example, with sizes 3, 1 and 1, index 1 is returned.
			for(int i = 0; i < myFlushers.length; i++)
			{
				if(myFlushers[aIndex].size() > myFlushers[i].size())
				{
					aIndex = i;
				}
			}
			
			return myFlushers[aIndex];
		}
	}
}
